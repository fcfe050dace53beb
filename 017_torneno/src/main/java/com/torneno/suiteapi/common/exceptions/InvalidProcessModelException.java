/*
 * A checked exception for a missing or unreadable process model, built from either a plain message
 * or an ErrorCode with arguments.
 */
package com.torneno.suiteapi.common.exceptions;

/** No such process model, or it cannot be read. */
public class InvalidProcessModelException extends AppianException {
  public InvalidProcessModelException(String message) {
    super(message, null);
  }

  public InvalidProcessModelException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }
}
