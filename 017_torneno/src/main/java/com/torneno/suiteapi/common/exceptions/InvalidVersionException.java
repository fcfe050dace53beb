/*
 * A checked exception for a missing version, built from either a plain message or an ErrorCode
 * with arguments.
 */
package com.torneno.suiteapi.common.exceptions;

/** No such version of an object. */
public class InvalidVersionException extends AppianException {
  public InvalidVersionException(String message) {
    super(message, null);
  }

  public InvalidVersionException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }
}
