package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when no response can be read from the source database.
 */
public class SourceNoResponseException extends RetriableRecordDataSyncException {
  public SourceNoResponseException(Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_SOURCE_NO_RESPONSE);
  }
}
