/*
 * Retriable wrapper for a failed source batch read; construction throws IllegalArgumentException
 * unless SyncErrors classes its code retriable.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a read operation fails.
 */
public class SourceBatchReadFailedException extends RetriableRecordDataSyncException {
  public SourceBatchReadFailedException(final Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_SOURCE_BATCH_READ_FAILED);
  }
}
