/*
 * Tells callers whether text must be converted to stored form before evaluation; only DISPLAY
 * does.
 */
package com.torneno.core.expr;

/** Whether expression text is in its stored form (as saved) or its display form (as a designer writes it). */
public enum ExpressionTransformationState {
  STORED, DISPLAY;

  public boolean requiresTransformationToStoredFormBeforeEvaluation() {
    return this == DISPLAY;
  }
}
