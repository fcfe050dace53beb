/*
 * Records single numeric values, here only the attempt number of a retry that succeeded, into
 * Prometheus histograms looked up by metric name.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordHistogram;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT;

import com.google.common.collect.ImmutableMap;

import io.prometheus.client.Histogram;

import java.util.Map;

public class RecordReplicaLoadObserveLoggerImpl implements RecordReplicaLoadObserveLogger {

  /**
   * The buckets are cumulative: observing 2 counts in le=2 and le=3, while 4 counts only in +Inf.
   */
  private static final double[] SUCCESSFUL_RETRY_ATTEMPT_BUCKETS = {1, 2, 3};

  private static final Map<RecordReplicaLoadMetricsName, Histogram> HISTOGRAMS = ImmutableMap
      .<RecordReplicaLoadMetricsName, Histogram>builder()
      .put(
          RecordReplicaLoadMetricsName.REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT,
          buildRecordHistogram()
              .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT.getPrometheusMetricName())
              .buckets(SUCCESSFUL_RETRY_ATTEMPT_BUCKETS)
              .help("Record replica load: " + REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT.getDescription())
              .register()
      ).build();

  @Override
  public void observe(RecordReplicaLoadMetricsName metricName, double value) {
    // A metric name with no map entry makes get return null, so this line throws
    // NullPointerException.
    HISTOGRAMS.get(metricName).observe(value);
  }
}
