/*
 * Signals a retriable failure during binge post-processing; the retriable base throws
 * IllegalArgumentException unless SyncErrors marks this code retriable.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class BingePostProcessingException extends RetriableRecordDataSyncException {
  public BingePostProcessingException() {
    super(ErrorCode.RECORD_DATA_SYNC_BINGE_POST_PROCESSING_ERROR);
  }

  public BingePostProcessingException(final Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_BINGE_POST_PROCESSING_ERROR);
  }
}
