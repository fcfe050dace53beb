/*
 * Holds the columns that a non-grouping query returns.
 */
package com.torneno.common.query;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The projection of a query that selects columns.
 */
public class Selection implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<Column> columns;

  public Selection(List<Column> columns) {
    // Null becomes an empty list. Otherwise the caller's list is wrapped read-only, not copied, so
    // changes the caller later makes to it still show through.
    this.columns = columns == null ? Collections.emptyList() : Collections.unmodifiableList(columns);
  }

  public List<Column> getColumns() {
    return columns;
  }
}
