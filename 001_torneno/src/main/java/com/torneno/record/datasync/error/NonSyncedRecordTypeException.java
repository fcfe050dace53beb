/*
 * Unretriable error without a cause; the (Exception) cast selects the cause-taking base
 * constructor over the varargs one.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class NonSyncedRecordTypeException extends UnretriableRecordDataSyncException {

  public NonSyncedRecordTypeException() {
    super((Exception) null, ErrorCode.RECORD_DATA_SYNC_NON_SYNCED_RECORD_TYPE_SOURCE);
  }

}
