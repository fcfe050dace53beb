/*
 * Claims a write reservation through the shared base class and writes a debug message before and
 * after the claim. The claimed reservation is not stored anywhere, so getAndRemove returns null.
 * Callers of this supplier must therefore keep the value that claim returns.
 */
package com.torneno.record.data.recordloaders.ads.reservation;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.Reservation;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;

public final class DefaultDataClientReservationSupplier extends AbstractDataClientReservationSupplier {

  private static final LoggerProvider LOG = LoggerProvider.get(DefaultDataClientReservationSupplier.class);

  public DefaultDataClientReservationSupplier(
      DataClientSingletonSupplier dataClientSingletonSupplier,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
    super(dataClientSingletonSupplier, recordAdsExceptionTranslator, recordReplicaLoadMetricsLogger);
  }

  @Override
  public Reservation claim(ReservationSource reservationSource) {
    LOG.nonSensitive().debug(LoggingString.ATTEMPTING_TO_CLAIM_WITH_DEFAULT_SUPPLIER);
    Reservation reservation = claimReservation(reservationSource);
    // This message is logged only if the claim succeeds. On failure, the translated exception
    // propagates and the log shows only the attempt message.
    LOG.nonSensitive().debug(LoggingString.SUCCESSFULLY_CLAIMED_WITH_DEFAULT_SUPPLIER);

    return reservation;
  }

  /**
   * This supplier does not keep claimed reservations, so there is never one to return.
   */
  public Reservation getAndRemove() {
    return null;
  }

}
