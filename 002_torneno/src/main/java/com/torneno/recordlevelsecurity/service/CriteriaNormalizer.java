/*
 * Produces a normalized Criteria list from an input list and a LogicalOperator.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalOperator;

import java.util.List;

public interface CriteriaNormalizer {
    List<Criteria> normalize(List<Criteria> criteria, LogicalOperator operator);
}
