/*
 * Gathers every product metric event into one shared map from key to Metric. The static shortcuts
 * and the recorder methods all end in recordProductMetricsDataWithMetric or
 * recordProductMetricsDataWithCount. A plain event records the value 1, and a counted event
 * records 1 the given number of times. The result is that a key's sum is its number of occurrences
 * unless real values were given.
 */
package com.torneno.common.monitoring;

import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Aggregates product metrics per key: how often each event occurred and the statistics of its
 * values (an occurrence without a value counts as 1). One shared collector.
 */
public final class ProductMetricsAggregatedDataCollector implements ProductMetricsRecorder,
    RecordsProductMetricsAggregatedDataCollector {
  private static final Logger LOG = Logger.getLogger(ProductMetricsAggregatedDataCollector.class);
  private static final ProductMetricsAggregatedDataCollector COLLECTOR = new ProductMetricsAggregatedDataCollector();

  /**
   * Each key's Metric is created the first time the key is seen. computeIfAbsent on a
   * ConcurrentHashMap creates it only once, even under concurrent calls.
   */
  private final Map<String, Metric> metrics = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static ProductMetricsAggregatedDataCollector getCollector() {
    return COLLECTOR;
  }

  public static void recordData(String key) {
    COLLECTOR.recordProductMetric(key);
  }

  public static void recordData(String key, long metric) {
    COLLECTOR.recordProductMetricsDataWithMetric(key, metric);
  }

  @Override
  public void log(String eventKey) {
    recordProductMetric(eventKey);
  }

  @Override
  public void logWithMetric(String eventKey, long metricTagValue) {
    recordProductMetricsDataWithMetric(eventKey, metricTagValue);
  }

  @Override
  public void recordProductMetric(String key) {
    recordProductMetricsDataWithMetric(key, 1L);
  }

  @Override
  public void recordProductMetricsDataWithMetric(String key, long metric) {
    // The debug check avoids building the message string when debug logging is off.
    metrics.computeIfAbsent(key, k -> new Metric()).record(metric);
    if (LOG.isDebugEnabled()) {
      LOG.debug("product metric " + key + " = " + metric);
    }
  }

  @Override
  public void recordProductMetricsDataWithCount(String key, long count) {
    // Calling this with count 3 adds 3 to the count and 3 to the sum, and sets min and max to 1.
    // It writes no debug line.
    metrics.computeIfAbsent(key, k -> new Metric()).record(1L, count);
  }

  /** The metrics so far, by key. */
  public Map<String, Metric> getAggregatedData() {
    // The map is a read-only view of the live map, so later events show through. The Metric
    // objects inside are the live ones.
    return Collections.unmodifiableMap(metrics);
  }
}
