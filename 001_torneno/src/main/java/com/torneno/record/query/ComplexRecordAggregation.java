package com.torneno.record.query;

import com.torneno.common.query.AggregationFilter;

import java.util.Collections;
import java.util.List;

/**
 * Represents an aggregated field for query parameters (e.g. COUNT(anAlgaeField)).
 */
public interface ComplexRecordAggregation<T> extends ComplexRecordProjection {

  /**
   * Gets the field name to which a function will be applied for this aggregation
   * (e.g. "anAlgaeField" in the example COUNT(anAlgaeField)).
   */
  String getField();

  /**
   * Gets the alias associated with this aggregation
   * (e.g. "AnAlias" in the example COUNT(FieldIdentifier) "AnAlias").
   */
  String getAlias();

  /**
   * Enumerated value that represents the type of aggregation to perform
   * on the term defined by {@link #getField()}.
   */
  T getAggregationFunction();

  /**
   * Gets the aggregation filters. Defaults to an empty list.
   */
  default List<AggregationFilter> getFilters() {
    // Implementations without filters need not override this; the returned list is immutable, so
    // callers must not add to it.
    return Collections.emptyList();
  }

  /**
   * Every aggregation reports true, which sets it apart from plain projections that keep the false
   * default.
   */
  @Override
  default boolean isAggregation() {
    return true;
  }

}
