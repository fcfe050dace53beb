/*
 * Builds the runtime error for a failed function call and records the function's id through the
 * inherited inFunction before returning it, so every instance carries the function that failed.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.Id;

/** A function that failed or was called in a way it does not allow. */
public class FunctionException extends ExpressionRuntimeException {
  private FunctionException(String message, Throwable cause) {
    super(cause, message);
  }

  public static FunctionException create(Id function, String message, Throwable cause) {
    FunctionException e = new FunctionException(message, cause);
    e.inFunction(function);
    return e;
  }
}
