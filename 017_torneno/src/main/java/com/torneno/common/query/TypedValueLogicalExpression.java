/*
 * Narrows LogicalExpression to typed-value criteria without changing how it behaves.
 */
package com.torneno.common.query;

import java.util.List;

import com.torneno.suiteapi.type.TypedValue;

/**
 * A {@link LogicalExpression} over {@link TypedValue} criteria.
 */
public class TypedValueLogicalExpression extends LogicalExpression<TypedValue> {
  private static final long serialVersionUID = 1L;

  public TypedValueLogicalExpression(LogicalOperator operator, List<? extends Criteria> conditions) {
    super(operator, conditions);
  }

  public TypedValueLogicalExpression(LogicalOperator operator, Criteria... conditions) {
    super(operator, conditions);
  }
}
