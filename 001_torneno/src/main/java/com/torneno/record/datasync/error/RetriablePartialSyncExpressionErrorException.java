package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * A partial sync expression error wrapped so that the sync may be retried later.
 */
public class RetriablePartialSyncExpressionErrorException extends RecordDataSyncException
    implements PartialSyncExpressionErrorException {

  /**
   * Extends RecordDataSyncException directly, so the retriable check is skipped. The cause's own
   * error code is not carried over.
   */
  public RetriablePartialSyncExpressionErrorException(final AppianRuntimeException cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_GET_BY_ID_EXPRESSION_ERROR);
  }
}
