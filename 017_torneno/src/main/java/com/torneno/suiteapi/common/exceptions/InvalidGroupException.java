/*
 * A checked exception for a missing group, built from either a plain message or an ErrorCode with
 * arguments.
 */
package com.torneno.suiteapi.common.exceptions;

/** No such group. */
public class InvalidGroupException extends AppianException {
  public InvalidGroupException(String message) {
    super(message, null);
  }

  public InvalidGroupException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }
}
