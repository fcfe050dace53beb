package com.torneno.common.monitoring;

/** Records product metrics: events counted and valued under a key. */
public interface ProductMetricsRecorder {
  /** One occurrence of the event. */
  void recordProductMetric(String key);

  /** One occurrence of the event with a value, such as a duration or a row count. */
  void recordProductMetricsDataWithMetric(String key, long metric);

  /** The given number of occurrences of the event. */
  void recordProductMetricsDataWithCount(String key, long count);
}
