/*
 * The steps for building a record map: add values keyed by field or relationship UUID, then build.
 */
package com.torneno.core.data.recordmap;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;

/** Builds a record map of one record type from field and relationship values. */
public interface RecordMapBuilder {
  RecordMapBuilder addFieldOrRelation(String uuid, Value<?> value);

  Value<RecordMap> build();
}
