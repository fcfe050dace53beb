/*
 * Pairs expression text with its transformation state and treats the pair as a value: equals and
 * hashCode use both.
 */
package com.torneno.core.expr;

import java.util.Objects;

/**
 * Expression text and the form it is in. In this build the stored and display forms are the same
 * text: rules, types and record objects are written by name or by literal reference in both.
 */
public final class Expression {
  private final String text;
  private final ExpressionTransformationState state;

  private Expression(String text, ExpressionTransformationState state) {
    this.text = text;
    // A null state is taken as STORED, so of(text, null) equals fromStoredForm(text).
    this.state = state == null ? ExpressionTransformationState.STORED : state;
  }

  public static Expression of(String text, ExpressionTransformationState state) {
    return new Expression(text, state);
  }

  public static Expression fromStoredForm(String text) {
    return new Expression(text, ExpressionTransformationState.STORED);
  }

  /** The text to parse and evaluate. */
  public String getEvaluableExpression() {
    return text;
  }

  public boolean isNullOrEmpty() {
    // Whitespace-only text counts as empty, as does null.
    return text == null || text.trim().isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    // The same text in the STORED and DISPLAY states is not equal.
    return o instanceof Expression && Objects.equals(((Expression) o).text, text) && ((Expression) o).state == state;
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, state);
  }

  @Override
  public String toString() {
    // Null text prints as the empty string.
    return text == null ? "" : text;
  }
}
