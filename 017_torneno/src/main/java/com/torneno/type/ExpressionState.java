/*
 * Lets callers ask a design object which transformation state its expressions are in.
 */
package com.torneno.type;

import com.torneno.core.expr.ExpressionTransformationState;

/** A design object that holds expressions, and the form (stored or display) they are in. */
public interface ExpressionState {
  ExpressionTransformationState getExpressionTransformationState();
}
