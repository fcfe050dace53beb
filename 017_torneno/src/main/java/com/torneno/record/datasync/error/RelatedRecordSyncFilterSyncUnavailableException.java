/*
 * Signals that a related record type used by a related record sync filter has no valid sync, using
 * the related-sync-invalid error code.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a related record type of a related record sync filter has no valid sync.
 */
public class RelatedRecordSyncFilterSyncUnavailableException extends UnretriableRecordDataSyncException {
  public RelatedRecordSyncFilterSyncUnavailableException() {
    super(ErrorCode.RECORD_DATA_SYNC_RELATED_RECORD_SYNC_INVALID);
  }
}
