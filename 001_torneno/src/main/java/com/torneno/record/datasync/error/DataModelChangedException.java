package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when the sync destination data model is detected to have changed mid-sync.
 */
public class DataModelChangedException extends UnretriableRecordDataSyncException {
  public DataModelChangedException() {
    // The cast selects the constructor that takes a cause. No cause is kept.
    super((Exception) null, ErrorCode.RECORD_DATA_SYNC_MODEL_CHANGED);
    // This is one-way: wasAborted() always reports true for this exception.
    setAborted();
  }
}
