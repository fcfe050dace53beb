/*
 * Holds one filter on a data store entity: the path of field steps to follow, the operator and the
 * typed value compared with. All three are fixed at construction.
 */
package com.torneno.type.external;

import com.torneno.common.query.FilterOperator;
import com.torneno.suiteapi.type.TypedValue;
import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

/** A filter on a data store entity: a field path, an operator and the value compared with. */
public final class AppliedFilter implements Serializable {
  private static final long serialVersionUID = 1L;

  private final FieldRef[] fieldPath;
  private final FilterOperator operator;
  private final TypedValue value;

  public AppliedFilter(FieldRef[] fieldPath, FilterOperator operator, TypedValue value) {
    // The array is copied both here and in getFieldPath, so changing the caller's array or a
    // returned one never alters this filter's path.
    this.fieldPath = fieldPath.clone();
    this.operator = operator;
    this.value = value;
  }

  public FieldRef[] getFieldPath() {
    return fieldPath.clone();
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public TypedValue getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Joins the step names with dots, so a path of address then city prints "address.city"
    // followed by the operator and the value.
    return Arrays.stream(fieldPath).map(FieldRef::getName).collect(Collectors.joining(".")) + " " + operator + " " + value;
  }
}
