/*
 * Lets a service reject reads of columns that may hold data type ids. A column counts as such
 * unless it is in getNonDatatypeColumns. throwExceptionIfQueryRefDTColumns gathers every field the
 * query selects, filters on or sorts by, then checks the whole list through
 * throwExceptionIfColumnsContainDT.
 */
package com.torneno.core.design;

import com.torneno.common.query.Aggregation;
import com.torneno.common.query.Column;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Query;
import com.torneno.common.query.Selection;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A design object service whose stored objects have columns that may reference data types. Such
 * columns hold type ids in their stored form, so they are read only through the object itself,
 * never as bare columns or in queries.
 */
public interface HasDatatypeColumn {
  /** The columns that can never reference a data type. */
  Set<String> getNonDatatypeColumns();

  /** Throws IllegalArgumentException if any of {@code columns} may reference a data type. */
  default void throwExceptionIfColumnsContainDT(Collection<String> columns) {
    // A null collection passes without a check.
    if (columns == null) {
      return;
    }
    // Works on a copy, so removeAll does not change the caller's collection.
    List<String> refs = new ArrayList<>(columns);
    // For example, columns [a, b, c] with non-datatype columns {a, c} leave [b], which is named in
    // the exception.
    refs.removeAll(getNonDatatypeColumns());
    if (!refs.isEmpty()) {
      throw new IllegalArgumentException("These columns may reference data types and cannot be queried: " + refs);
    }
  }

  /** Throws IllegalArgumentException if the query selects, filters or sorts on a column that may reference a data type. */
  default void throwExceptionIfQueryRefDTColumns(Query<?> query) {
    List<String> fields = new ArrayList<>();
    Object projection = query.getProjection();
    // Only Selection and Aggregation projections contribute columns; any other projection adds
    // none.
    List<? extends Column> columns = projection instanceof Selection ? ((Selection) projection).getColumns()
        : projection instanceof Aggregation ? ((Aggregation) projection).getColumns() : null;
    if (columns != null) {
      columns.forEach(c -> fields.add(c.getField()));
    }
    addFilterFields(query.getCriteria(), fields);
    if (query.getPagingInfo() != null && query.getPagingInfo().getSort() != null) {
      for (SortInfo s : query.getPagingInfo().getSort()) {
        fields.add(s.getField());
      }
    }
    throwExceptionIfColumnsContainDT(fields);
  }

  /**
   * Walks the criteria tree recursively, collecting each Filter's field. Other criteria kinds,
   * including null, add nothing.
   */
  private static void addFilterFields(Criteria<?> criteria, List<String> fields) {
    if (criteria instanceof Filter) {
      fields.add(((Filter<?>) criteria).getField());
    } else if (criteria instanceof LogicalExpression) {
      for (Criteria<?> c : ((LogicalExpression<?>) criteria).getConditions()) {
        addFilterFields(c, fields);
      }
    }
  }
}
