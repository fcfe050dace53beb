/*
 * Carries a function's own error text to the user; the localized message is that same text,
 * unchanged.
 */
package com.torneno.core.expr.exceptions;

/** An error that a function issues on purpose, with a message for the user. */
public class IssuedException extends ExpressionRuntimeException {
  public IssuedException(String message) {
    super(message);
  }

  @Override
  public String getLocalizedMessage() {
    return getMessage();
  }
}
