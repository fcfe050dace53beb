/*
 * Converts each aggregation filter value into an AggregationFilter bean. The filter target and
 * target type are carried over as they are, and the nested logical expression is handed to the
 * injected LogicalExpressionToBeanConverter.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Converts aggregation filters held as data type values into query beans.
 */
public class QueryValueCdtToBeanConverter {
  private final LogicalExpressionToBeanConverter logicalExpressionConverter;

  public QueryValueCdtToBeanConverter(LogicalExpressionToBeanConverter logicalExpressionConverter) {
    this.logicalExpressionConverter = logicalExpressionConverter;
  }

  public List<AggregationFilter> convertToAggregationFilterBeans(List<com.torneno.type.cdt.value.AggregationFilter> filters)
      throws AppianException {
    // Produces one bean per input filter in the same order; an empty input list gives an empty
    // result.
    List<AggregationFilter> beans = new ArrayList<>(filters.size());
    for (com.torneno.type.cdt.value.AggregationFilter f : filters) {
      // A filter with no logical expression keeps null criteria instead of an empty AND. A
      // conversion failure stops the whole list.
      Criteria criteria = f.getFilters() == null ? null : logicalExpressionConverter.convertToLogicalExpressionBean(f.getFilters());
      beans.add(new AggregationFilter(f.getFilterTarget(), f.getFilterTargetType(), criteria));
    }
    return beans;
  }
}
