/*
 * Holds two Prometheus metrics for the query performance monitor, both labelled by write type. One
 * is a histogram of bulk write durations and the other a gauge of entries waiting in the write
 * buffer. Both are built and registered once when the class loads. Callers reach them only through
 * the two static methods.
 */
package com.torneno.record.queryperformancemonitor.metrics;

import com.torneno.record.metrics.RecordPrometheusMetricsHelper;

import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

public final class QueryPerformanceMonitorPrometheusMetrics {

  /**
   * Buckets roughly double from 5 ms to 320 ms, then end at 500 ms; slower writes land only in the
   * histogram's implicit +Inf bucket.
   */
  private static final double[] QUERY_PERFORMANCE_MONITOR_WRITE_TIME_BUCKETS_SECONDS = new double[] {
      0.005, 0.01, 0.02, 0.04, 0.08, 0.16, 0.32, 0.5
  };
  private static final String QUERY_PERFORMANCE_MONITOR_SUBSYSTEM = "query_performance_monitor";
  private static final Histogram queryPerformanceMonitorBulkWriteTimes = RecordPrometheusMetricsHelper.buildRecordHistogram()
      .subsystem(QUERY_PERFORMANCE_MONITOR_SUBSYSTEM)
      .buckets(QUERY_PERFORMANCE_MONITOR_WRITE_TIME_BUCKETS_SECONDS)
      .name("query_performance_monitor_write_time_buckets_seconds")
      .labelNames("writeType")
      .help("Query Performance Monitor bulk write time in seconds")
      .register();
  private static final Gauge queryPerformanceMonitorBufferSizeGauge = RecordPrometheusMetricsHelper.buildRecordGauge()
      .subsystem(QUERY_PERFORMANCE_MONITOR_SUBSYSTEM)
      .name("query_performance_monitor_buffer_size")
      .labelNames("writeType")
      .help("Number of waiting entries in the Query Performance Monitor write buffer")
      .register();

  private QueryPerformanceMonitorPrometheusMetrics() {}

  public static Histogram.Timer startQueryPerformanceMonitorBulkTimer(QueryPerformanceMonitorWriteType writeType) {
    // The label is the enum constant name, for example IMMEDIATE. No sample is recorded until
    // observeDuration is called on the returned timer.
    return queryPerformanceMonitorBulkWriteTimes.labels(writeType.name()).startTimer();
  }

  public static void recordQueryPerformanceMonitorBufferSize(QueryPerformanceMonitorWriteType writeType, long numberInBuffer) {
    // Sets rather than adds, so each call replaces the previous reading for that write type.
    queryPerformanceMonitorBufferSizeGauge.labels(writeType.name()).set(numberInBuffer);
  }
}
