/*
 * Signals that incremental sync has no valid full sync to build on, reported with the no existing
 * full sync error code.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown by incremental sync when the record type has no valid full sync to build on.
 */
public class RecordTypeSyncInvalidException extends UnretriableRecordDataSyncException {
  public RecordTypeSyncInvalidException() {
    super(ErrorCode.RECORD_DATA_SYNC_NO_EXISTING_FULL_SYNC);
  }
}
