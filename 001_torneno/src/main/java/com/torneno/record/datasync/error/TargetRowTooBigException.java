/*
 * Wraps a cause as an unretriable sync exception carrying RECORD_DATA_SYNC_TARGET_ROW_TOO_BIG.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class TargetRowTooBigException extends UnretriableRecordDataSyncException {
  public TargetRowTooBigException(Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_TARGET_ROW_TOO_BIG);
  }
}
