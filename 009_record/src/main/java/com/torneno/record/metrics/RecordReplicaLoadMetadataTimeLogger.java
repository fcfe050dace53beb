/*
 * Times the setup, loading and processing phases in Prometheus histograms with short buckets. The
 * histograms are built and registered once at class initialisation and kept in an immutable map
 * keyed by metric name. startTimer looks one up and starts a timer; the caller later stops it to
 * record the elapsed seconds.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordHistogram;

import com.google.common.collect.ImmutableMap;

import io.prometheus.client.Histogram;

import java.util.Map;

import org.apache.log4j.Logger;

public class RecordReplicaLoadMetadataTimeLogger {
    private static final Logger LOG = Logger.getLogger(RecordReplicaLoadMetadataTimeLogger.class);

    private static final String HELP_PREFIX = "Record replica load: ";
    /**
     * Upper bounds in seconds, strictly increasing as Prometheus requires, plus an implicit +Inf
     * bucket. For example, 0.03 s counts in the 0.05 bucket and above, and 0.8 s counts only in
     * +Inf.
     */
    private static final double[] METADATA_BUCKETS_SECONDS = {
            0.01,
            0.02,
            0.05,
            0.1,
            0.25,
            0.5};

    private static final Map<RecordReplicaLoadMetricsName, Histogram> HISTOGRAMS = ImmutableMap.<RecordReplicaLoadMetricsName, Histogram>builder()
            .put(RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_SETUP_PHASE,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_SETUP_PHASE.getPrometheusMetricName())
                            .buckets(METADATA_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_SETUP_PHASE.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_LOADING_PHASE,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_LOADING_PHASE.getPrometheusMetricName())
                            .buckets(METADATA_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_LOADING_PHASE.getDescription())
                            .register())
            .put(RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_PROCESSING_PHASE,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_PROCESSING_PHASE.getPrometheusMetricName())
                            .buckets(METADATA_BUCKETS_SECONDS)
                            .help(HELP_PREFIX + RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_PROCESSING_PHASE.getDescription())
                            .register())
            .build();

    /**
     * Package-private. For a name not in the map it logs an error and returns null, so callers
     * must check the result before calling observeDuration on it.
     */
    Histogram.Timer startTimer(RecordReplicaLoadMetricsName metricName) {
        Histogram histogram = HISTOGRAMS.get(metricName);
        if (histogram == null) {
            LOG.error("The metric " + metricName + " has no associated histogram. No timing will be logged.");
            return null;
        }
        return histogram.startTimer();
    }

}
