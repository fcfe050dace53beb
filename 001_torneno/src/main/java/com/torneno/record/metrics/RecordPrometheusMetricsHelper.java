package com.torneno.record.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * Class that contains methods to simplify the creation of Prometheus Metrics for Records to ensure a common pattern for naming
 */
public final class RecordPrometheusMetricsHelper {
  /**
   * Static factory methods only, so it is never instantiated.
   */
  private RecordPrometheusMetricsHelper() {}

  /**
   * Prometheus joins namespace, subsystem and name with underscores. For example, name
   * replica_load_row_count becomes appian_record_replica_load_row_count.
   */
  private static final String APPIAN_NAMESPACE = "appian";
  private static final String RECORD_SUBSYSTEM = "record";

  public static String getNamespace() {
    return APPIAN_NAMESPACE;
  }

  public static String getSubsystem() {
    return RECORD_SUBSYSTEM;
  }

  /**
   * This method returns a Prometheus Histogram.Builder with the Appian namespace and record subsystem set
   * No buckets or name will be set in this builder.
   * 
   * @return Histogram.builder With Appian Namespace and Record subsystem set
   */
  public static Histogram.Builder buildRecordHistogram() {
    // The caller must still set name and help before create(), or the Prometheus builder throws.
    // Unset buckets fall back to the library defaults.
    return Histogram.build().namespace(APPIAN_NAMESPACE).subsystem(RECORD_SUBSYSTEM);
  }

  /**
   * This method returns a Prometheus Counter.Builder with the Appian namespace and record subsystem set
   * No name will be set in this builder.
   * 
   * @return Counter.builder With Appian Namespace and Record subsystem set
   */
  public static Counter.Builder buildRecordCounter() {
    return Counter.build().namespace(APPIAN_NAMESPACE).subsystem(RECORD_SUBSYSTEM);
  }

  /**
   * This method returns a Prometheus Gauge.Builder with the Appian namespace and record subsystem set
   *
   * No name will be set in this builder.
   *
   * @return Gauge.builder With Appian Namespace and Record subsystem set
   */
  public static Gauge.Builder buildRecordGauge() {
    return Gauge.build().namespace(APPIAN_NAMESPACE).subsystem(RECORD_SUBSYSTEM);
  }
}
