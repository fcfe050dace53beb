/*
 * A checked exception for a denied action, built from either an ErrorCode with arguments or a
 * plain message.
 */
package com.torneno.suiteapi.common.exceptions;

/** The current user may not do what was asked. */
public class PrivilegeException extends AppianException {
  public PrivilegeException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }

  public PrivilegeException(String message) {
    super(message, null);
  }
}
