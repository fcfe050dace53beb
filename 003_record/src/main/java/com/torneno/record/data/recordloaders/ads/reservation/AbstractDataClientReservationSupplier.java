/*
 * Claims a write reservation from the data client that the singleton supplier returns, for the
 * concrete reservation suppliers to share. Subclasses call claimReservation. On an AdsException it
 * records a failed-reservation metric under the source's metric key, then rethrows the exception
 * produced by the translator. The nested enum holds the fixed log messages that subclasses write
 * before and after a claim.
 */
package com.torneno.record.data.recordloaders.ads.reservation;

import com.appian.data.client.AdsException;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.Reservation;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.logging.AllowedLoggingString;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;

abstract class AbstractDataClientReservationSupplier implements DataClientReservationSupplier {

  private final DataClientSingletonSupplier dataClientSingletonSupplier;
  private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
  private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;

  AbstractDataClientReservationSupplier(
      DataClientSingletonSupplier dataClientSingletonSupplier,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
    this.dataClientSingletonSupplier = dataClientSingletonSupplier;
    this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
  }

  /**
   * The client is fetched from the singleton supplier on every call. The failure metric is
   * recorded before the throw, so a failed claim is counted even though the caller only receives
   * the translated exception.
   */
  Reservation claimReservation(ReservationSource reservationSource) {
    try {
      return dataClientSingletonSupplier.get().claimWriteReservation();
    } catch (AdsException e) {
      recordReplicaLoadMetricsLogger.logFailedAdsReservation(reservationSource.getMetricKey());
      // The translator returns the exception rather than throwing it, so it is thrown here.
      throw recordAdsExceptionTranslator.translateAdsException(e);
    }
  }

  /** Strings the reservation suppliers may include in logs. */
  enum LoggingString implements AllowedLoggingString {
    ATTEMPTING_TO_CLAIM_WITH_THREAD_LOCAL_SUPPLIER("Attempting to claim ADS reservation using thread local supplier."),
    ATTEMPTING_TO_CLAIM_WITH_DEFAULT_SUPPLIER("Attempting to claim ADS reservation using default supplier."),

    SUCCESSFULLY_CLAIMED_WITH_THREAD_LOCAL_SUPPLIER("Successfully claimed ADS reservation using thread local supplier."),
    SUCCESSFULLY_CLAIMED_WITH_DEFAULT_SUPPLIER("Successfully claimed ADS reservation using default supplier."),
    ;

    private final String logMessage;

    LoggingString(String logMessage) {
      this.logMessage = logMessage;
    }

    /**
     * Each message is a fixed literal, so nothing taken from a request or reservation can reach
     * the log through this enum.
     */
    public String getNonSensitiveLogMessage() {
      return logMessage;
    }
  }

}
