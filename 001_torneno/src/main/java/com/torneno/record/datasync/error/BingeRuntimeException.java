package com.torneno.record.datasync.error;

/**
 * Thrown when an exception occurs while trying to bring data from source.
 */
public class BingeRuntimeException extends RuntimeException {
  /**
   * Unchecked, and not a RecordDataSyncException, so the sync error codes don't apply.
   */
  public BingeRuntimeException(final String message, final Throwable exception) {
    super(message, exception);
  }
}
