/*
 * Times the main replica-load steps in Prometheus histograms: whole loads, the batch phase, queue
 * processing, reading source pages, writing batches, evaluating source filters, and creating or
 * deleting attributes. Each histogram is registered once at class initialisation and stored in an
 * immutable map keyed by metric name. Each uses one of five bucket sets sized to how long its step
 * takes. startTimer hands out a timer that the caller stops to record elapsed seconds.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordHistogram;

import com.google.common.collect.ImmutableMap;

import io.prometheus.client.Histogram;

import java.util.Map;

public final class RecordReplicaLoadTimeLogger {
    /**
     * Long buckets, from one minute to four hours, used for the whole-load, batch-phase and total
     * durations. A 20-minute load (1200 s) counts in the 1800 bucket and above, and anything past
     * 14400 s only in +Inf.
     */
    private static final double[] TIME_BUCKETS_SECONDS = {
            60, // 1 min
            300, // 5 min
            600, // 10 min
            1800, // 30 min
            3600, // 1 hr
            7200, // 2 hr
            14400, // 4 hr
    };

    /**
     * Sub-second buckets for queue processing. The attribute buckets below hold the same bounds
     * but are a separate array, so either can be changed alone.
     */
    private static final double[] QUEUE_PROCESSING_BUCKETS_SECONDS = {
            0.005,
            0.01,
            0.02,
            0.05,
            0.1,
            0.5,
            1, // 1 sec
            5, // 5 sec
    };

    private static final double[] ADS_ATTRIBUTES_BUCKETS_SECONDS = {
            0.005,
            0.01,
            0.02,
            0.05,
            0.1,
            0.5,
            1, // 1 sec
            5, // 5 sec
    };

    /**
     * Shared by the batch-write and the source-page-read histograms, so changing it moves both.
     * Bounds must stay strictly increasing or histogram construction fails.
     */
    private static final double[] READ_WRITE_BUCKETS_SECONDS = {
            0.01,
            0.1,
            0.5,
            1, // 1 sec
            5, // 5 sec
            10, // 10 sec
            30, // 30 sec
            60, // 1 min
    };

    /**
     * Same bounds as the read/write set, but only the source-filter histogram uses it.
     */
    private static final double[] SOURCE_FILTER_EVALUATION_BUCKETS_SECONDS = {
            0.01,
            0.1,
            0.5,
            1, // 1 sec
            5, // 5 sec
            10, // 10 sec
            30, // 30 sec
            60, // 1 min
    };

    private static final String HELP_PREFIX = "Record replica load: ";

    /**
     * Guava's builder throws on duplicate keys, and any failure while building or registering here
     * fails class initialisation, leaving the class unusable.
     */
    private static final Map<RecordReplicaLoadMetricsName, Histogram> HISTOGRAMS = ImmutableMap.<RecordReplicaLoadMetricsName, Histogram>builder()
            .put(RecordReplicaLoadMetricsName.REPLICA_LOAD_DURATION,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_DURATION.getPrometheusMetricName())
                            .buckets(TIME_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.REPLICA_LOAD_DURATION.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.BATCH_LOADING_PHASE_DURATION,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.BATCH_LOADING_PHASE_DURATION.getPrometheusMetricName())
                            .buckets(TIME_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.BATCH_LOADING_PHASE_DURATION.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.QUEUE_PROCESSING_DURATION,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.QUEUE_PROCESSING_DURATION.getPrometheusMetricName())
                            .buckets(QUEUE_PROCESSING_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.QUEUE_PROCESSING_DURATION.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.WRITE_ADS_DATA_BATCH,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.WRITE_ADS_DATA_BATCH.getPrometheusMetricName())
                            .buckets(READ_WRITE_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.WRITE_ADS_DATA_BATCH.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.READ_SOURCE_DATA_PAGE,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.READ_SOURCE_DATA_PAGE.getPrometheusMetricName())
                            .buckets(READ_WRITE_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.READ_SOURCE_DATA_PAGE.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.SOURCE_FILTER_EVALUATION_DURATION,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.SOURCE_FILTER_EVALUATION_DURATION.getPrometheusMetricName())
                            .buckets(SOURCE_FILTER_EVALUATION_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.SOURCE_FILTER_EVALUATION_DURATION.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.DELETE_ADS_ATTRS,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.DELETE_ADS_ATTRS.getPrometheusMetricName())
                            .buckets(ADS_ATTRIBUTES_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.DELETE_ADS_ATTRS.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.CREATE_ADS_ATTRS,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.CREATE_ADS_ATTRS.getPrometheusMetricName())
                            .buckets(ADS_ATTRIBUTES_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.CREATE_ADS_ATTRS.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.TOTAL_DURATION,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.TOTAL_DURATION.getPrometheusMetricName())
                            .buckets(TIME_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.TOTAL_DURATION.getDescription())
                            .register())
            .build();

    /**
     * Unlike the metadata timer logger, this throws IllegalArgumentException for an unmapped name
     * instead of returning null, so callers never receive a null timer.
     */
    public Histogram.Timer startTimer(RecordReplicaLoadMetricsName metricName) {
        Histogram histogram = HISTOGRAMS.get(metricName);
        if (histogram == null) {
            throw new IllegalArgumentException(metricName + " has no associated timer");
        }
        // The timer only captures the start time; the duration is recorded when the caller stops
        // it, so a timer that is never stopped records nothing.
        return histogram.startTimer();
    }

}
