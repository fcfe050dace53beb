/*
 * Wraps a cause as an unretriable unique-key sync error, passing the field name and then the
 * conflicting values as error-code arguments.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class UniqueKeyException extends UnretriableRecordDataSyncException {
  public UniqueKeyException(Exception cause, String fieldName, String conflictingValues) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_UNIQUE_KEY_EXCEPTION, fieldName, conflictingValues);
  }
}
