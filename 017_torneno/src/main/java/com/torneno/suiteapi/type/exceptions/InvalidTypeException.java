/*
 * An error for unknown types and failed casts, built from a message, a cause, or both.
 */
package com.torneno.suiteapi.type.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/** A type is unknown, or a value cannot be treated as or cast to the type asked for. */
public class InvalidTypeException extends AppianException {
  public InvalidTypeException(String message) {
    super(message, null);
  }

  public InvalidTypeException(Throwable cause) {
    // The message is the cause's toString, so a null cause gives a null message.
    super(cause == null ? null : cause.toString(), cause);
  }

  public InvalidTypeException(String message, Throwable cause) {
    super(message, cause);
  }
}
