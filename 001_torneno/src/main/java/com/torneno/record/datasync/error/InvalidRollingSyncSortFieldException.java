package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when the configured rolling sync sort field is invalid.
 */
public class InvalidRollingSyncSortFieldException extends UnretriableRecordDataSyncException {
  public InvalidRollingSyncSortFieldException() {
    // There is no cause and no message arguments. The error code alone describes the failure.
    super(ErrorCode.RECORD_DATA_SYNC_ROLLING_SYNC_FIELD_INVALID);
  }
}
