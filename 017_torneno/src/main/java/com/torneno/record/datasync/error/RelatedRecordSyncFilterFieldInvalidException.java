/*
 * Signals that a field named in a related record sync filter is missing from the related record
 * type, using the invalid-field error code.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a field referenced in a related record sync filter is not found on the related record type.
 */
public class RelatedRecordSyncFilterFieldInvalidException extends UnretriableRecordDataSyncException {
  public RelatedRecordSyncFilterFieldInvalidException() {
    super(ErrorCode.RECORD_DATA_SYNC_RELATED_RECORD_SYNC_FIELD_INVALID);
  }
}
