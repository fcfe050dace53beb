/*
 * Wraps any cause as an unretriable generic record data sync error without message arguments.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class GenericDataSyncException extends UnretriableRecordDataSyncException {
  public GenericDataSyncException(final Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_GENERIC_ERROR);
  }
}
