/*
 * Records plain values rather than durations into a single histogram of which retry attempt
 * succeeded. The histogram is registered once when the class is initialised.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordHistogram;

import com.google.common.collect.ImmutableMap;

import io.prometheus.client.Histogram;

import java.util.Map;

public class RecordReplicaLoadObserveLogger {
    /**
     * An observed attempt of 2 counts in the le=2 bucket and above, while anything over 3 lands
     * only in +Inf.
     */
    private static final double[] SUCCESSFUL_RETRY_ATTEMPT_BUCKETS = { 1.0, 2.0, 3.0 };

    private static final Map<RecordReplicaLoadMetricsName, Histogram> HISTOGRAMS = ImmutableMap.<RecordReplicaLoadMetricsName, Histogram>builder()
            .put(RecordReplicaLoadMetricsName.REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT,
                    buildRecordHistogram()
                            .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT.getPrometheusMetricName())
                            .buckets(SUCCESSFUL_RETRY_ATTEMPT_BUCKETS)
                            .help("Record replica load: " + RecordReplicaLoadMetricsName.REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT.getDescription())
                            .register())
            .build();

    /**
     * Only REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT is mapped; any other name makes get return null
     * and the call throws NullPointerException.
     */
    public void observe(RecordReplicaLoadMetricsName metricName, double value) {
        HISTOGRAMS.get(metricName).observe(value);
    }
}
