package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Wraps any unhandled exceptions thrown while working with the source.
 */
public class SourceGenericDataSyncException extends UnretriableRecordDataSyncException {
  /**
   * Unretriable. It uses the source-specific generic code, not the one in
   * GenericDataSyncException.
   */
  public SourceGenericDataSyncException(final Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_SOURCE_GENERIC_ERROR);
  }
}
