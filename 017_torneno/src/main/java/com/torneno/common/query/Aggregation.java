/*
 * Holds the columns of a grouping, aggregating query projection as a read-only list.
 */
package com.torneno.common.query;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The projection of a query that groups and aggregates.
 */
public class Aggregation implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<AggregationColumn> columns;

  public Aggregation(List<AggregationColumn> columns) {
    // A null list becomes an empty list. Any other list is wrapped as a read-only view, not
    // copied.
    this.columns = columns == null ? Collections.emptyList() : Collections.unmodifiableList(columns);
  }

  public List<AggregationColumn> getColumns() {
    return columns;
  }
}
