/*
 * Splits a mixed list of criteria into logical expressions and query filters, keeping each group
 * in input order. Any element of another type is logged and dropped. Instances come from parse,
 * and the two groups are read back as immutable copies.
 */
package com.torneno.record.queryperformancemonitor.filters.helper;

import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ParsedLogicalExpressionFilterSearch {

  private static final Logger LOG = Logger.getLogger(ParsedLogicalExpressionFilterSearch.class);

  private List<LogicalExpression> logicalExpressions = new ArrayList<>();
  private List<QueryFilter> queryFilters = new ArrayList<>();

  /**
   * Null elements fail both instanceof checks, so they go to the warning branch instead of
   * throwing.
   */
  public static ParsedLogicalExpressionFilterSearch parse(List<Object> logicalExpressionOrFilterOrSearch) {

    ParsedLogicalExpressionFilterSearch parsed = new ParsedLogicalExpressionFilterSearch();
    for (Object criteria : logicalExpressionOrFilterOrSearch) {
      if (criteria instanceof LogicalExpression) {
        parsed.logicalExpressions.add((LogicalExpression) criteria);
      } else if (criteria instanceof QueryFilter) {
        parsed.queryFilters.add((QueryFilter) criteria);
      } else {
        LOG.warn("Inputs to LogicalExpression must be LogicalExpression, QueryFilter. Ignoring this criteria.");
      }
    }
    return parsed;
  }

  public List<LogicalExpression> getLogicalExpressions() {
    // Copies on each call, so callers cannot change the parsed state; parse never adds nulls,
    // which ImmutableList.copyOf would reject.
    return ImmutableList.copyOf(logicalExpressions);
  }

  public List<QueryFilter> getQueryFilters() {
    return ImmutableList.copyOf(queryFilters);
  }

}
