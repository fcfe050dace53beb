/*
 * Takes query details and returns a QueryDetailsFromParameters with filter values removed.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.entities.QueryDetailsFromParameters;

public interface RecordQueryDetailsValueRemover {
    QueryDetailsFromParameters removeFilterValues(QueryDetailsFromParameters queryDetails);
}
