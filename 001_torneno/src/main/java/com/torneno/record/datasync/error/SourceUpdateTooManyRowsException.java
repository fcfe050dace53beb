/*
 * Unretriable error for a transaction updating too many rows; the per-transaction limit is both
 * the message argument and a field exposed by the getter.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;

public class SourceUpdateTooManyRowsException extends UnretriableRecordDataSyncException {

  private final int maxNumRowUpdatesPerTransaction;

  public SourceUpdateTooManyRowsException(final int maxNumRowUpdatesPerTransaction) {
    super(ErrorCode.RECORD_DATA_SYNC_TOO_MANY_ROWS_UPDATED, maxNumRowUpdatesPerTransaction);
    this.maxNumRowUpdatesPerTransaction = maxNumRowUpdatesPerTransaction;
  }

  @VisibleForTesting
  public int getMaxNumRowUpdatesPerTransaction() {
    return this.maxNumRowUpdatesPerTransaction;
  }
}
