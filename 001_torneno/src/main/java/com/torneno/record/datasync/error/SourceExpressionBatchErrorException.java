package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * A wrapper around a {@link SourceExpressionErrorException} that records the number of the batch
 * in which the error occurred.
 */
public class SourceExpressionBatchErrorException extends SourceExpressionErrorException {
  public SourceExpressionBatchErrorException(final SourceExpressionErrorException ex, final int batchNumber) {
    // Keeps the wrapped exception's cause, not the wrapper itself. The batch number becomes the
    // only message argument. A cause that is not an Exception fails the cast with
    // ClassCastException.
    super(
        (Exception) ex.getCause(),
        ErrorCode.RECORD_DATA_SYNC_SOURCE_EXPRESSION_BATCH_ERROR,
        new Object[] {batchNumber},
        ex.getExpressionErrorCode(),
        ex.getExpressionErrorCodeArguments());
  }
}
