/*
 * Publishes Prometheus metrics for the query performance monitor's bulk writes: a histogram of
 * write durations and a gauge of entries waiting in the write buffer. Both are built through
 * RecordPrometheusMetricsHelper and registered once during static initialisation, so callers use
 * only the two static methods.
 */
package com.torneno.common.monitoring.prometheus.records;

import com.torneno.record.metrics.RecordPrometheusMetricsHelper;

import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

public final class QueryPerformanceMonitorPrometheusMetrics {
    /**
     * Bucket bounds in seconds, roughly doubling from 5 ms to 0.32 s and then 0.5 s. A 0.7 s write
     * lands only in the implicit +Inf bucket, so extend this array if slower writes need finer
     * resolution.
     */
    private static final double[] QUERY_PERFORMANCE_MONITOR_WRITE_TIME_BUCKETS_SECONDS = new double[] {0.005, 0.01, 0.02, 0.04, 0.08, 0.16, 0.32, 0.5};
    private static final String QUERY_PERFORMANCE_MONITOR_SUBSYSTEM = "query_performance_monitor";
    private static final Histogram queryPerformanceMonitorBulkWriteTimes = RecordPrometheusMetricsHelper.buildRecordHistogram()
            .subsystem(QUERY_PERFORMANCE_MONITOR_SUBSYSTEM)
            .buckets(QUERY_PERFORMANCE_MONITOR_WRITE_TIME_BUCKETS_SECONDS)
            .name("query_performance_monitor_write_time_buckets_seconds")
            .help("Query Performance Monitor bulk write time in seconds")
            .register();
    private static final Gauge queryPerformanceMonitorBufferSizeGauge = RecordPrometheusMetricsHelper.buildRecordGauge()
            .subsystem(QUERY_PERFORMANCE_MONITOR_SUBSYSTEM)
            .name("query_performance_monitor_buffer_size")
            .help("Number of waiting entries in the Query Performance Monitor write buffer")
            .register();

    private QueryPerformanceMonitorPrometheusMetrics() {}

    /**
     * The write time is recorded only when the caller calls observeDuration() or close() on the
     * returned timer.
     */
    public static Histogram.Timer startQueryPerformanceMonitorBulkTimer() {
        return queryPerformanceMonitorBulkWriteTimes.startTimer();
    }

    public static void recordQueryPerformanceMonitorBufferSize(long numberInBuffer) {
        queryPerformanceMonitorBufferSizeGauge.set(numberInBuffer);
    }
}
