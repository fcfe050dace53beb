/*
 * Signals that a record type's related record sync filter cannot be applied, reported with the
 * invalid sync filter error code.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a record type uses a related record sync filter that cannot be applied.
 */
public class InvalidRelatedRecordSyncFilter extends UnretriableRecordDataSyncException {
  public InvalidRelatedRecordSyncFilter() {
    super(ErrorCode.RECORD_DATA_SYNC_INVALID_SYNC_FILTER);
  }
}
