// Stand-in for the host's expression cast: evaluates one expression once per datum and casts each
// result.
package com.torneno.process.expression;

import java.util.List;

/** Stand-in for the host's expression cast: evaluates one expression once per datum and casts each result. */
public interface ExpressionCast<T> {
  /**
   * Evaluates the expression with each datum bound, and casts each result to the class. A datum
   * whose evaluation or cast fails gets a null result and its exception; the others are unaffected.
   */
  <R> ExpressionCastResult<R> castSafe(List<T> data, Class<R> resultClass, String expression);
}
