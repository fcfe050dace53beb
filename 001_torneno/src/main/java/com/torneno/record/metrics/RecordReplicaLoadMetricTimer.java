package com.torneno.record.metrics;

import io.prometheus.client.Histogram;

/**
 * Container for storing a Histogram metric Timer object along with its associated metric name.
 */
public class RecordReplicaLoadMetricTimer {
  private final RecordReplicaLoadMetricsName metricName;
  /**
   * Not final and null until setTimer runs, so getTimer returns null before then.
   */
  private Histogram.Timer timer;

  /**
   * Create an object with an associated metric name.
   * @param metricName
   */
  public RecordReplicaLoadMetricTimer(RecordReplicaLoadMetricsName metricName) {
    this.metricName = metricName;
  }

  /**
   * Sets the Timer object for this metric.
   *
   * @param instanceTimer
   */
  void setTimer(Histogram.Timer instanceTimer) {
    // Package-private, so only code in this metrics package can attach a timer.
    this.timer = instanceTimer;
  }

  /**
   * Gets the Timer object for this metric.
   * This could potentially be null if one was never set prior to calling.
   *
   * @return Timer
   */
  Histogram.Timer getTimer() {
    return timer;
  }

  /**
   * Gets the metric name used for this metric.
   *
   * @return RecordReplicaLoadMetricsName
   */
  RecordReplicaLoadMetricsName getMetricName() {
    return this.metricName;
  }
}
