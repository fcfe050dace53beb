/*
 * Signals that incremental sync found no single valid Last Modified date-time field, reported with
 * the invalid date-time sync error code.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown by incremental sync when not exactly one valid Last Modified date-time field is marked.
 */
public class InvalidLastModifiedDateTimeFieldException extends UnretriableRecordDataSyncException {
  public InvalidLastModifiedDateTimeFieldException() {
    super(ErrorCode.RECORD_DATA_SYNC_INVALID_DATETIME);
  }
}
