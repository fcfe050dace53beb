/*
 * Records queryRecordType evaluation latency in one static Prometheus histogram, labeled by
 * whether the query used semantic search; callers pass milliseconds and the value is stored in
 * seconds.
 */
package com.torneno.record.metrics;

import io.prometheus.client.Histogram;

public final class QueryRecordTypePrometheusMetrics {

    /**
     * Bounds are in seconds and Prometheus buckets are cumulative, so a 2000 ms evaluation counts
     * toward the 5, 10, 30 and 45 buckets but not 0.5 or 1.
     */
    private static final double[] QUERY_RECORD_TYPE_BUCKETS = new double[] { 0.5, 1, 5, 10, 30, 45 };
    private static final String[] LABELS = new String[] {"containsSemanticSearch"};

    private static final Histogram queryRecordTypeHistogram = Histogram.build()
        .namespace("appian")
        .subsystem("sysrule")
        .name("query_record_type_latency_seconds")
        .help("Histogram for queryRecordType evaluation metrics")
        .buckets(QUERY_RECORD_TYPE_BUCKETS)
        .labelNames(LABELS)
        .register();

    private QueryRecordTypePrometheusMetrics() {
    }

    public static void logQueryRecordTypeEvalTime(long responseTimeInMs, boolean containsSemanticSearch) {
        String containsSemanticSearchLabel = containsSemanticSearch ? "true" : "false";

        // Dividing by 1000.0 keeps fractions; integer division would record 750 ms as 0.
        queryRecordTypeHistogram.labels(containsSemanticSearchLabel)
            .observe(responseTimeInMs / 1000.0);
    }
}
