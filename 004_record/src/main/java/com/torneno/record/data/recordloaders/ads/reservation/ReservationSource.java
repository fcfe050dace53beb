package com.torneno.record.data.recordloaders.ads.reservation;

/**
 * Enumeration of possible sources that will generate and hold data-client reservation ids.
 *
 * Each source carries a metric key that identifies it in metrics.
 */
public enum ReservationSource {
  /**
   * Each metric key is unique here. Reusing one for a new constant would merge two sources under
   * one metric.
   */
  WRITE_TO_DATA_STORE_ENTITY("WriteToDataStoreEntity"),
  WRITE_TO_MULTIPLE_DATA_STORE_ENTITIES("WriteToMultipleDataStoreEntities"),
  WRITE_RECORDS("WriteRecords"),
  SYNC_RECORDS("SyncRecords"),
  SALESFORCE("Salesforce"),
  BULK_SYNC("BulkSync"),
  INC_SYNC("IncSync");

  private final String metricKey;

  ReservationSource(String metricKey) {
    this.metricKey = metricKey;
  }

  public String getMetricKey() {
    return metricKey;
  }
}
