/*
 * Binds a field, an operator and a typed value into a filter.
 */
package com.torneno.common.query;

import com.torneno.suiteapi.type.TypedValue;

/**
 * A {@link Filter} whose value is a {@link TypedValue}.
 */
public class TypedValueFilter extends Filter<TypedValue> {
  private static final long serialVersionUID = 1L;

  public TypedValueFilter(String field, FilterOperator operator, TypedValue value) {
    super(field, operator, value);
  }

  /**
   * Also keeps a value expression, so the value can come from evaluating it instead of, or as well
   * as, the literal.
   */
  public TypedValueFilter(String field, FilterOperator operator, TypedValue value, String valueExpression) {
    super(field, operator, value, valueExpression);
  }
}
