/*
 * Signals that a running sync found a cancel request, passing who cancelled it as the error code's
 * argument to the unretriable exception.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a running sync finds that a user asked to cancel it.
 */
public class SyncManuallyCanceledException extends UnretriableRecordDataSyncException {
  public SyncManuallyCanceledException(String cancelledBy) {
    super(ErrorCode.RECORD_DATA_SYNC_ACTIVE_SYNC_CANCELED_EXCEPTION, cancelledBy);
  }
}
