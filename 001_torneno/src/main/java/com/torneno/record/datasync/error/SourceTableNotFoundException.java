package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a query tries to retrieve from a source table, but the table is not found.
 */
public class SourceTableNotFoundException extends UnretriableRecordDataSyncException {
  public SourceTableNotFoundException(final String sourceTableName) {
    // The table name is the only message argument, passed through the varargs.
    super(ErrorCode.RECORD_DATA_SYNC_SOURCE_TABLE_NOT_FOUND, sourceTableName);
  }
}
