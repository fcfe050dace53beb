package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a requested source data source is not found.
 */
public class SourceDataSourceNotFoundException extends UnretriableRecordDataSyncException {
  /**
   * Unretriable. The cause holds the source's own not-found error.
   */
  public SourceDataSourceNotFoundException(final Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_SOURCE_NOT_FOUND);
  }

}
