package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;

/**
 * A base interface signifying that particular exceptions that implement this can enhance the
 * exception message by making use of the provided {@link DetailedError}s.
 */
public interface HasDetailedErrors {
  List<DetailedError> getDetailedErrors();

  /**
   * getDetailedErrors must never return null, or this throws NullPointerException.
   */
  default boolean hasDetailedErrors() {
    return !getDetailedErrors().isEmpty();
  }

  final class DetailedError {
    private final ErrorCode errorCode;
    private final Object[] errorCodeArgs;

    /**
     * Package-private, so only classes in this package create entries. The args array is stored as
     * given, not copied.
     */
    DetailedError(final ErrorCode errorCode, final Object... errorCodeArgs) {
      this.errorCode = errorCode;
      this.errorCodeArgs = errorCodeArgs;
    }

    public ErrorCode getErrorCode() {
      return errorCode;
    }

    public Object[] getErrorCodeArgs() {
      return errorCodeArgs;
    }
  }
}
