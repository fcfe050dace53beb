/*
 * Signals that the data service refused the reservation a sync needs, keeping the failure as the
 * cause under an unretriable sync error code.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when the data service could not grant the reservation that a sync needs.
 */
public class FailureClaimingAdsReservationException extends UnretriableRecordDataSyncException {
  public FailureClaimingAdsReservationException(Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_RESERVATION_CLAIM_FAILED);
  }
}
