/*
 * Wraps a cause as a retriable sync exception carrying RECORD_DATA_SYNC_TARGET_SYSTEM_FAILURE.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class TargetSystemFailureException extends RetriableRecordDataSyncException {
  public TargetSystemFailureException(Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_TARGET_SYSTEM_FAILURE);
  }
}
