/*
 * Contract for a check that accepts or rejects a map of evaluables keyed by Id.
 */
package com.torneno.record.service.expression.contentvalidation;

import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;

import java.util.Map;

public interface ExpressionContentPolicy {

    boolean isConforming(Map<Id, Evaluable> evaluables);
}
