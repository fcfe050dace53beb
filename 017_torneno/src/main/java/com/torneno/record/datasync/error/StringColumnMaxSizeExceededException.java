/*
 * Signals that a value is too large for a named field's long text column, keeping the storage
 * failure as cause and the field name as the message argument.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a value exceeds the size of the named field's long text column in the data service.
 */
public class StringColumnMaxSizeExceededException extends UnretriableRecordDataSyncException {
  public StringColumnMaxSizeExceededException(Exception cause, String recordFieldName) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_STRING_COLUMN_SIZE_EXCEEDED_EXCEPTION, recordFieldName);
  }
}
