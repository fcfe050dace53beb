/*
 * Immutable pair of an optional error code and a message, with value equality, so identical errors
 * compare equal in sets and maps.
 */
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Objects;

/** One error reported alongside a result: its code (may be null) and its localized message. */
public final class AppianError {
  private final ErrorCode errorCode;
  private final String message;

  public AppianError(ErrorCode errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    // Codes are compared with ==; messages are compared with Objects.equals, so either message may
    // be null.
    return o instanceof AppianError && errorCode == ((AppianError) o).errorCode
        && Objects.equals(message, ((AppianError) o).message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(errorCode, message);
  }

  @Override
  public String toString() {
    // With no code the message is shown alone; otherwise the text reads "[code] message".
    return errorCode == null ? message : "[" + errorCode + "] " + message;
  }
}
