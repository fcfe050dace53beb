/*
 * Signals that a related record sync filter selects more records than allowed, passing the limit
 * text as the error code's argument to the unretriable sync exception.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a related record sync filter selects more records than the limit (given as text, e.g. "1 million").
 */
public class ExceedsRelatedRecordSyncFilterRecordLimitException extends UnretriableRecordDataSyncException {
  public ExceedsRelatedRecordSyncFilterRecordLimitException(String recordLimit) {
    super(ErrorCode.RECORD_DATA_SYNC_TO_MANY_RRSF_RECORDS, recordLimit);
  }
}
