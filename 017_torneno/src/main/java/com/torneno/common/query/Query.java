/*
 * Describes a serializable query: its criteria, its paging and sorting, and a projection that is
 * either a list of selected columns or an aggregation. The nested Builder collects these parts
 * step by step and builds them into one query.
 */
package com.torneno.common.query;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

import com.torneno.core.expr.portable.Type;

import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

/**
 * A query: a projection (a {@link Selection} or an {@link Aggregation}), criteria and paging.
 *
 * @param <T> the type of the values in its criteria
 */
public interface Query<T> extends Serializable {
  /**
   * Names the query type in the platform type namespace under the local name Query.
   */
  QName QNAME = new QName(Type.NAMESPACE, "Query");

  Criteria getCriteria();

  PagingInfo getPagingInfo();

  /** The {@link Selection} or, for a grouping query, the {@link Aggregation}. */
  <P> P getProjection();

  /**
   * When true, getProjection returns an Aggregation; otherwise it returns a Selection.
   */
  boolean isGrouping();

  /** Whether the paging sorts the results. */
  default boolean hasSort() {
    // A query without paging info never counts as sorted.
    return getPagingInfo() != null && !getPagingInfo().getSort().isEmpty();
  }

  /**
   * Builds a query; the criteria given through {@link #and} are combined with AND.
   */
  interface Builder<T> {
    Builder<T> select(List<Column> columns);

    Builder<T> select(Column... columns);

    /** Selects the fields, each under an alias that validation gives it. */
    Builder<T> select(String... fields);

    Builder<T> aggregate(AggregationColumn column);

    Builder<T> groupBy(AggregationColumn column);

    Builder<T> criteria(Criteria criteria);

    /**
     * Several calls add to the same AND group rather than replacing one another.
     */
    Builder<T> and(Criteria... criteria);

    /**
     * Paging from a start index and a batch size; it sits alongside sortBy, which adds a sort to
     * the paging.
     */
    Builder<T> page(int startIndex, int batchSize);

    Builder<T> page(PagingInfo pagingInfo);

    Builder<T> sortBy(SortInfo sortInfo);

    Query<T> build();
  }
}
