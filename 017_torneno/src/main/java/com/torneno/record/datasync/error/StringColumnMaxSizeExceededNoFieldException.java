/*
 * Signals that a value is too large for an extra long text column when no field can be named,
 * keeping the storage failure as the cause.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a value exceeds the size of an extra long text column whose field is not known.
 */
public class StringColumnMaxSizeExceededNoFieldException extends UnretriableRecordDataSyncException {
  public StringColumnMaxSizeExceededNoFieldException(Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_STRING_COLUMN_SIZE_EXCEEDED_NO_FIELD_EXCEPTION);
  }
}
