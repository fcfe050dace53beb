/*
 * Signals that a related record sync filter's relationship or its join fields cannot be found,
 * using the invalid-relationship sync error code.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when the relationship of a related record sync filter or its join fields are not found.
 */
public class RelatedRecordSyncFilterRelationshipInvalidException extends UnretriableRecordDataSyncException {
  public RelatedRecordSyncFilterRelationshipInvalidException() {
    super(ErrorCode.RECORD_DATA_SYNC_RELATED_RECORD_RELATIONSHIP_INVALID);
  }
}
