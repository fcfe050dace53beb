package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * The base exception type for all exceptions that occur during the record data sync process
 * and are considered retriable.
 */
public abstract class RetriableRecordDataSyncException extends RecordDataSyncException {

  public RetriableRecordDataSyncException(final ErrorCode error, final Object... errorCodeArgs) {
    super(checkRetriable(error), errorCodeArgs);
  }

  public RetriableRecordDataSyncException(final Exception cause, final ErrorCode error, final Object... errorCodeArgs) {
    super(cause, checkRetriable(error), errorCodeArgs);
  }

  /**
   * Runs inside the super(...) arguments. A non-retriable code therefore fails construction with
   * IllegalArgumentException, whose message is the code's string.
   */
  private static ErrorCode checkRetriable(final ErrorCode errorCode) {
    if (!SyncErrors.isErrorRetriable(errorCode)) {
      throw new IllegalArgumentException(errorCode.toString());
    }

    return errorCode;
  }
}
