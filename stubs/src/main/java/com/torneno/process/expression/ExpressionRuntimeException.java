// Stand-in for the host's expression evaluation error raised while an interface or a cast is
// evaluated.
package com.torneno.process.expression;

/** Stand-in for the host's expression evaluation error raised while an interface or a cast is evaluated. */
public class ExpressionRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ExpressionRuntimeException(Throwable cause, String message) {
    super(message, cause);
  }
}
