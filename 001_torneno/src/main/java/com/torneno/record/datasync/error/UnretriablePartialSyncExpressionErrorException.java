/*
 * Marks a get-by-id expression failure as a partial-sync expression error. It extends
 * RecordDataSyncException directly, so it skips the unretriable check, although its code is in
 * SyncErrors' unretriable set.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class UnretriablePartialSyncExpressionErrorException extends RecordDataSyncException implements PartialSyncExpressionErrorException {
  public UnretriablePartialSyncExpressionErrorException(AppianRuntimeException cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_GET_BY_ID_EXPRESSION_ERROR);
  }
}
