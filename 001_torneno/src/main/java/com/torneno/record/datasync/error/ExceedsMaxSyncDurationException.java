/*
 * Reports an unretriable sync that ran past its allowed duration, passing the hour limit as the
 * only error-code argument for the message.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when the sync operation exceeds maximum sync duration.
 */
public class ExceedsMaxSyncDurationException extends UnretriableRecordDataSyncException {
  public ExceedsMaxSyncDurationException(final Exception cause, final Long maxSyncDurationHours) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_EXCEEDS_MAX_SYNC_DURATION, maxSyncDurationHours);
  }

  /**
   * Delegates with a null cause; the hour limit still becomes the message argument.
   */
  public ExceedsMaxSyncDurationException(final Long maxSyncDurationHours) {
    this(null, maxSyncDurationHours);
  }
}
