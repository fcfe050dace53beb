/*
 * Joins child criteria under one AND, OR or NOT operator, and nests freely because each child may
 * itself be a LogicalExpression. The operator and the conditions live in the package-private
 * LogicalConditions base. The constructors only pass them through, and equals, hashCode and
 * toString read them back through its getters. Because equals tests for LogicalExpression,
 * subclasses such as TypedValueLogicalExpression compare equal to a plain LogicalExpression that
 * has the same operator and conditions.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Combines conditions with AND, OR or NOT.
 */
public class LogicalExpression<T> extends LogicalConditions implements Criteria<T> {
  private static final long serialVersionUID = 1L;

  /**
   * The list is copied by the base constructor, so later changes to the caller's list do not reach
   * this expression.
   */
  public LogicalExpression(LogicalOperator operator, List<? extends Criteria> conditions) {
    super(operator, conditions);
  }

  /**
   * The varargs array is wrapped by Arrays.asList and then copied by the base, so changing the
   * array afterwards has no effect.
   */
  public LogicalExpression(LogicalOperator operator, Criteria... conditions) {
    this(operator, Arrays.asList(conditions));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LogicalExpression)) {
      return false;
    }
    LogicalExpression<?> other = (LogicalExpression<?>) o;
    // The conditions are compared in order as lists, so AND(a, b) and AND(b, a) are not equal.
    return getOperator() == other.getOperator() && getConditions().equals(other.getConditions());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getOperator(), getConditions());
  }

  @Override
  public String toString() {
    // Prints the operator name followed by the list, for example AND[x, y].
    return getOperator() + getConditions().toString();
  }
}

/**
 * The operator and conditions of a {@link LogicalExpression}, held outside its generic type so that
 * a raw LogicalExpression still gives its conditions as criteria.
 */
abstract class LogicalConditions implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final LogicalOperator operator;
  private final List<Criteria> conditions;

  LogicalConditions(LogicalOperator operator, List<? extends Criteria> conditions) {
    this.operator = operator;
    // A null list becomes an empty, immutable list, so getConditions never returns null; any other
    // list is copied and then made read-only.
    this.conditions = conditions == null ? Collections.emptyList()
        : Collections.unmodifiableList(new ArrayList<>(conditions));
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public List<Criteria> getConditions() {
    return conditions;
  }
}
