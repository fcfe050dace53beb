/*
 * Exposes two replica-monitoring Prometheus metrics: a counter summing the row counts returned by
 * the monitoring grid's row-count query, and a histogram of that query's response time. Both are
 * static and registered when the class loads, so every instance updates the same series.
 */
package com.torneno.record.metrics;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public class RecordCountsLogger {

    /**
     * Bounds run from 5 ms to 5 s; slower responses are counted only in the implicit +Inf bucket.
     */
    private static final double[] QUERY_TIME_BUCKETS = new double[] { 0.005, 0.01, 0.05, 0.1, 0.25, 0.5, 1, 2.5, 5 };

    private static final String APPIAN_NAMESPACE = "appian";
    private static final String REPLICA_MONITORING_SUBSYSTEM = "replica_monitoring";

    private static final Counter replicaRowCountQueryTotalCount =
        Counter.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(REPLICA_MONITORING_SUBSYSTEM)
        .name("total_row_count_in_replica_from_monitoring_query")
        .help("Sum of record instance counts in the replica returned from monitoring grid row count query" +
            OldMetricsHandlerUtil.provideRenameSuffix(
                APPIAN_NAMESPACE,
                REPLICA_MONITORING_SUBSYSTEM,
                "total_row_count_in_replica_from_monitoring_query"
            )
        )
        .register();

    private static final Histogram replicaRowCountQueryResponseTimes =
        Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(REPLICA_MONITORING_SUBSYSTEM)
        .buckets(QUERY_TIME_BUCKETS)
        .name("row_count_replica_query_response_time_seconds")
        .help("Response time in seconds to get all row counts from the replica")
        .register();

    public void incrementReplicaRowCountQueryTotalCount(int count) {
        // Prometheus counters reject negative increments, so count must be zero or more.
        replicaRowCountQueryTotalCount.inc(count);
    }

    public void logReplicaRowCountQueryResponseTime(long responseTimeMs) {
        // Converts milliseconds to seconds to match the bucket bounds, e.g. 250 ms is observed as
        // 0.25.
        replicaRowCountQueryResponseTimes.observe(responseTimeMs / 1000.0);
    }
}
