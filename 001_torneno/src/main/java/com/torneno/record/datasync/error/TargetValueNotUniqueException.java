/*
 * Wraps a cause as an unretriable non-unique-value sync error, passing the record field name as
 * its error-code argument.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class TargetValueNotUniqueException extends UnretriableRecordDataSyncException {
  public TargetValueNotUniqueException(Exception cause, String recordFieldName) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_NON_UNIQUE_VALUE, recordFieldName);
  }
}
