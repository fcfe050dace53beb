package com.torneno.record.datasync.error;

import com.torneno.record.data.error.RecordSourceException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * The base exception type for all exceptions that occur during the record data sync process
 */
public abstract class RecordDataSyncException extends RecordSourceException {
  /**
   * Stays false unless a subclass calls setAborted. Nothing resets it.
   */
  private boolean wasAborted;

  /**
   * This is the caller's array itself, not a copy. It is empty when no arguments are passed.
   */
  private final Object[] errorCodeArgs;

  public RecordDataSyncException(final ErrorCode error, final Object... errorCodeArgs) {
    super(error, errorCodeArgs);
    this.errorCodeArgs = errorCodeArgs;
  }

  public RecordDataSyncException(final Exception cause, final ErrorCode error, final Object... errorCodeArgs) {
    super(cause, error, errorCodeArgs);
    this.errorCodeArgs = errorCodeArgs;
  }

  /**
   * Retrieves the error code arguments used for interpolating the message template.
   * Only includes args passed along to the super Exception class.
   */
  public Object[] getErrorCodeArguments() {
    return errorCodeArgs;
  }

  /**
   * @return -- True if the exception was marked as aborted
   */
  public boolean wasAborted() {
    return this.wasAborted;
  }

  /**
   * Protected, so only subclasses can mark an abort. There is no way to clear it.
   */
  protected void setAborted() {
    this.wasAborted = true;
  }
}
