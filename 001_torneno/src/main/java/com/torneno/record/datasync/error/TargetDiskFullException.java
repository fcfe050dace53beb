/*
 * Wraps a cause as an unretriable sync exception carrying RECORD_DATA_SYNC_TARGET_DISK_FULL.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class TargetDiskFullException extends UnretriableRecordDataSyncException {
  public TargetDiskFullException(Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_TARGET_DISK_FULL);
  }
}
