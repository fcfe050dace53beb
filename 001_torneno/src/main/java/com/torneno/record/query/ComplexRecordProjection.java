package com.torneno.record.query;

import com.torneno.core.expr.portable.Type;

/**
 * Represents a valid projection for query parameters (e.g. ID(a!field('f1')) in sail as ID(field('f1'))).
 * Note that a complex projection could be a function over a field (e.g. ID, COUNT, etc)
 * or an expression over a field, function, or sub-query.
 */
public interface ComplexRecordProjection {

  /**
   * Gets the projection name or id(s). This is the alias of this projection, or if there
   * is no alias present, it's unique identifier (field name, expression id, sub-query id).
   * Id's should always be prefixed for concrete field references (fieldName, functionId, subQueryId).
   */
  String getProjectionName();

  /**
   * Gets the projection type (e.g. for fields, CDT on the field, > limit).
   */
  Type getProjectionType();

  /**
   * Plain projections are not aggregations; ComplexRecordAggregation overrides this to return
   * true.
   */
  default boolean isAggregation() {
    return false;
  }

}
