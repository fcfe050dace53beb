/*
 * Base class for unretriable sync exceptions. Both constructors pass the code through
 * checkUnretriable before super runs, so a retriable code throws IllegalArgumentException naming
 * that code. A code in neither SyncErrors set is accepted after being logged.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public abstract class UnretriableRecordDataSyncException extends RecordDataSyncException {
  public UnretriableRecordDataSyncException(ErrorCode error, Object... errorCodeArgs) {
    super(checkUnretriable(error), errorCodeArgs);
  }

  public UnretriableRecordDataSyncException(Exception cause, ErrorCode error, Object... errorCodeArgs) {
    super(cause, checkUnretriable(error), errorCodeArgs);
  }

  private static ErrorCode checkUnretriable (ErrorCode errorCode) {
    if (SyncErrors.isErrorRetriable(errorCode)) {
      throw new IllegalArgumentException(errorCode.toString());
    }
    return errorCode;
  }
}
