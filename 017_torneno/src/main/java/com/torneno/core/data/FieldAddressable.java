package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

/** A value whose fields are reached by name (a record of a data type or a record map). */
public interface FieldAddressable {
  /** The value of that field; an absent field gives a null value. */
  <T> Value<T> getValue(String fieldName);

  /** The fields by name, in field order. */
  Map<String, Value<?>> toMap();
}
