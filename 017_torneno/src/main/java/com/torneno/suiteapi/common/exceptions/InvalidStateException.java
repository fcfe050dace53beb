/*
 * Unchecked. Both constructors use the plain-message form, so getErrorCode always returns null.
 */
package com.torneno.suiteapi.common.exceptions;

/** An input or a stored object is not in a state that the operation accepts. */
public class InvalidStateException extends AppianRuntimeException {
  public InvalidStateException(String message) {
    super(message, null);
  }

  public InvalidStateException(String message, Throwable cause) {
    super(message, cause);
  }
}
