/*
 * Wraps a cause as an unretriable value-exceeds-length sync error, passing the record field name
 * as its error-code argument.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class TargetValueTooLongException extends UnretriableRecordDataSyncException {
  public TargetValueTooLongException(Exception cause, String recordFieldName) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_VALUE_EXCEEDS_LENGTH, recordFieldName);
  }
}
