/*
 * Holds either a single record query filter or a logical expression of filters, and no constructor
 * sets both. The typed constructors wrap an existing object directly. The two-argument constructor
 * converts raw QueryFilter and LogicalExpression values into their Cdt implementations and prefers
 * the logical expression. Equality and hashing use both fields, so merged filter results compare
 * by value.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.filters.RecordQueryFilterCdt;
import com.torneno.record.queryperformancemonitor.filters.RecordQueryLogicalExpressionCdt;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

public class BaseFilterOrLogicalExpression {
  private RecordQueryFilter queryFilter;
  private RecordQueryLogicalExpression logicalExpression;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public BaseFilterOrLogicalExpression(RecordQueryLogicalExpression logicalExpression) {
    this.queryFilter = null;
    this.logicalExpression = logicalExpression;
  }

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public BaseFilterOrLogicalExpression(RecordQueryFilter queryFilter) {
    this.queryFilter = queryFilter;
    this.logicalExpression = null;
  }

  public BaseFilterOrLogicalExpression(QueryFilter queryFilter, LogicalExpression logicalExpression) {
    // A logical expression with entries wins even when a query filter is also given. If its
    // converted form reports no criteria, both fields stay null and the query filter is not
    // consulted.
    if (logicalExpression != null
            && !logicalExpression.getLogicalExpressionOrFilterOrSearch().isEmpty()) {
      RecordQueryLogicalExpressionCdt logicalExpressionCdt = new RecordQueryLogicalExpressionCdt(logicalExpression);
      if (logicalExpressionCdt.hasAnyCriteria()) {
        this.logicalExpression = logicalExpressionCdt;
        this.queryFilter = null;
      }
    }
    else if (queryFilter != null && queryFilter.getField() != null) {
      this.queryFilter = new RecordQueryFilterCdt(queryFilter);
      this.logicalExpression = null;
    }
  }

  @SuppressFBWarnings("EI_EXPOSE_REP")
  public RecordQueryFilter getQueryFilter() {
    return queryFilter;
  }

  @SuppressFBWarnings("EI_EXPOSE_REP")
  public RecordQueryLogicalExpression getLogicalExpression() {
    return logicalExpression;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BaseFilterOrLogicalExpression that = (BaseFilterOrLogicalExpression) o;
    return Objects.equals(queryFilter, that.queryFilter) && Objects.equals(logicalExpression, that.logicalExpression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryFilter, logicalExpression);
  }
}
