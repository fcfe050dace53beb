/*
 * Starts a Prometheus histogram timer for a metric name; the caller observes that timer later to
 * record the elapsed time.
 */
package com.torneno.record.metrics;

import io.prometheus.client.Histogram;

/**
 * Duration histograms for replica loads and their steps, keyed by metric name (see
 * RecordReplicaLoadTimeLoggerImpl).
 */
public interface RecordReplicaLoadTimeLogger {
  Histogram.Timer startTimer(RecordReplicaLoadMetricsName metricName);
}
