/*
 * Wraps a cause as a retriable sync exception whose code is listed in SyncErrors' retriable set.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class TargetBatchWriteFailedException extends RetriableRecordDataSyncException {
  public TargetBatchWriteFailedException(Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_TARGET_BATCH_WRITE_FAILED);
  }
}
