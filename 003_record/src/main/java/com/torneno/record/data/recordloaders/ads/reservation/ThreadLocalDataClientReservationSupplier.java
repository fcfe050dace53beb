/*
 * Claims a write reservation the same way as the default supplier, but also stores it in a
 * per-thread slot. Code that runs later on the same thread can then retrieve it through
 * getAndRemove without it being passed along. Claim and getAndRemove must run on the same thread,
 * because a reservation claimed on another thread is not visible here.
 */
package com.torneno.record.data.recordloaders.ads.reservation;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.Reservation;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;

public final class ThreadLocalDataClientReservationSupplier extends AbstractDataClientReservationSupplier {

  private static final LoggerProvider LOG = LoggerProvider.get(ThreadLocalDataClientReservationSupplier.class);

  /**
   * The slot is static, so every instance shares one slot per thread.
   */
  private static final ThreadLocal<Reservation> RESERVATION_THREAD_LOCAL = new ThreadLocal<>();

  public ThreadLocalDataClientReservationSupplier(
      DataClientSingletonSupplier dataClientSingletonSupplier,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
    super(dataClientSingletonSupplier, recordAdsExceptionTranslator, recordReplicaLoadMetricsLogger);
  }

  @Override
  public Reservation claim(ReservationSource reservationSource) {
    LOG.nonSensitive().debug(LoggingString.ATTEMPTING_TO_CLAIM_WITH_THREAD_LOCAL_SUPPLIER);
    Reservation reservation = claimReservation(reservationSource);
    LOG.nonSensitive().debug(LoggingString.SUCCESSFULLY_CLAIMED_WITH_THREAD_LOCAL_SUPPLIER);

    // The slot is set only after a successful claim, and a second claim on the same thread
    // overwrites the first. If the claim throws, any earlier value is left in place.
    RESERVATION_THREAD_LOCAL.set(reservation);
    return reservation;
  }

  public Reservation getAndRemove() {
    Reservation reservation = RESERVATION_THREAD_LOCAL.get();
    if (reservation != null) {
      // Clearing the slot means a later call returns null, so the same reservation is never handed
      // out twice. It also stops the reservation from staying attached to the thread.
      RESERVATION_THREAD_LOCAL.remove();
    }

    return reservation;
  }
}
