/*
 * A query column that is either a grouping key or the result of an aggregation function. Its
 * grouping flag and function count toward equality along with the field, alias and visibility.
 */
package com.torneno.common.query;

import java.util.Objects;

/**
 * A column of an aggregation: either grouped by, or aggregated with a function.
 */
public class AggregationColumn extends Column {
  private static final long serialVersionUID = 1L;

  private final boolean grouping;
  private final AggregationFunction function;

  public AggregationColumn(String field, String alias, boolean visible, boolean grouping, AggregationFunction function) {
    super(field, alias, visible);
    this.grouping = grouping;
    this.function = function;
  }

  public boolean isGrouping() {
    return grouping;
  }

  public AggregationFunction getFunction() {
    return function;
  }

  @Override
  public boolean equals(Object o) {
    // Column.equals first requires the same runtime class, so the cast after it cannot fail. The
    // functions are enum constants and are compared by identity.
    return super.equals(o) && grouping == ((AggregationColumn) o).grouping && function == ((AggregationColumn) o).function;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), grouping, function);
  }
}
