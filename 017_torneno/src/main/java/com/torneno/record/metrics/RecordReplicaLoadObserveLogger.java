/*
 * Records one value observed under a replica load metric name.
 */
package com.torneno.record.metrics;

/** Observed values of replica loads, such as the attempt that succeeded after retries. */
public interface RecordReplicaLoadObserveLogger {
  void observe(RecordReplicaLoadMetricsName metricName, double value);
}
