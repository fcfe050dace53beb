/*
 * Converts field references inside aggregation filters into query info, checking them with a
 * supplied validator.
 */
package com.torneno.record.query;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.record.query.validation.QueryFilterFieldValidationException;
import com.torneno.record.query.validation.QueryFilterFieldValidator;
import com.torneno.record.query.validation.QueryFilterValueValidationException;
import com.torneno.type.cdt.value.AggregationFilter;

import java.util.List;

public interface QueryAggregationFilterFieldConverter {
  /**
   * Takes and returns the CDT AggregationFilter type, not the common query one; invalid fields or
   * values surface as the two checked exceptions.
   */
  List<AggregationFilter> convertReferencesToQueryInfo(QueryFilterFieldValidator queryFilterFieldValidator, List<AggregationFilter> aggregationFilters, final AppianScriptContext scriptContext)
          throws QueryFilterFieldValidationException, QueryFilterValueValidationException;
}
