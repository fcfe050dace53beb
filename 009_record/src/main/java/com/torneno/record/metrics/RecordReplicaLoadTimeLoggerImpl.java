/*
 * Times replica-load phases with Prometheus histograms. A fixed map built at class load binds
 * seven metric names to histograms, and startTimer hands out a Timer for one of them. The caller
 * must stop the returned Timer, through observeDuration or by closing it in try-with-resources,
 * for the elapsed seconds to be recorded; a Timer that is never stopped records nothing.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordHistogram;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.BATCH_LOADING_PHASE_DURATION;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.QUEUE_PROCESSING_DURATION;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.READ_SOURCE_DATA_PAGE;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.REPLICA_LOAD_DURATION;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.SOURCE_FILTER_EVALUATION_DURATION;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.TOTAL_DURATION;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.WRITE_ADS_DATA_BATCH;

import com.google.common.collect.ImmutableMap;

import io.prometheus.client.Histogram;
import io.prometheus.client.Histogram.Timer;

import java.util.Map;

public final class RecordReplicaLoadTimeLoggerImpl implements RecordReplicaLoadTimeLogger {

  /**
   * These buckets cover whole loads and long phases, from one minute to four hours. A 90-second
   * load counts first in le=300, and anything over 14400 seconds lands only in +Inf.
   */
  private static final double[] TIME_BUCKETS_SECONDS = {60, 300, 600, 1800, 3600, 7200, 14400};
  /**
   * These are much finer buckets, from 5 ms to 5 s, for queue processing; a 0.03-second pass
   * counts first in le=0.05.
   */
  private static final double[] QUEUE_PROCESSING_BUCKETS_SECONDS = {0.005, 0.01, 0.02, 0.05, 0.1, 0.5, 1.0, 5.0};
  /**
   * Page reads and batch writes share these buckets, which run from 10 ms to 60 s.
   */
  private static final double[] READ_WRITE_BUCKETS_SECONDS = {0.01, 0.1, 0.5, 1.0, 5.0, 10.0, 30.0, 60.0};
  /**
   * This array holds the same values as READ_WRITE_BUCKETS_SECONDS but is separate, so changing
   * one leaves the other histograms' buckets untouched.
   */
  private static final double[] SOURCE_FILTER_EVALUATION_BUCKETS_SECONDS = {0.01, 0.1, 0.5, 1.0, 5.0, 10.0, 30.0, 60.0};

  private static final String HELP_PREFIX = "Record replica load: ";

  /**
   * Guava's builder throws at build() on a duplicate key, so each metric name can appear only
   * once. Three of the seven entries reuse TIME_BUCKETS_SECONDS.
   */
  private static final Map<RecordReplicaLoadMetricsName, Histogram> HISTOGRAMS = ImmutableMap
      .<RecordReplicaLoadMetricsName, Histogram>builder()
      .put(
          REPLICA_LOAD_DURATION,
          buildRecordHistogram()
              .name(REPLICA_LOAD_DURATION.getPrometheusMetricName())
              .buckets(TIME_BUCKETS_SECONDS)
              .help(HELP_PREFIX + REPLICA_LOAD_DURATION.getDescription())
              .register()
      )
      .put(
          BATCH_LOADING_PHASE_DURATION,
          buildRecordHistogram()
              .name(BATCH_LOADING_PHASE_DURATION.getPrometheusMetricName())
              .buckets(TIME_BUCKETS_SECONDS)
              .help(HELP_PREFIX + BATCH_LOADING_PHASE_DURATION.getDescription())
              .register()
      ).put(
          QUEUE_PROCESSING_DURATION,
          buildRecordHistogram()
              .name(QUEUE_PROCESSING_DURATION.getPrometheusMetricName())
              .buckets(QUEUE_PROCESSING_BUCKETS_SECONDS)
              .help(HELP_PREFIX + QUEUE_PROCESSING_DURATION.getDescription())
              .register()
      ).put(
          WRITE_ADS_DATA_BATCH,
          buildRecordHistogram()
              .name(WRITE_ADS_DATA_BATCH.getPrometheusMetricName())
              .buckets(READ_WRITE_BUCKETS_SECONDS)
              .help(HELP_PREFIX + WRITE_ADS_DATA_BATCH.getDescription())
              .register()
      ).put(
          READ_SOURCE_DATA_PAGE,
          buildRecordHistogram()
              .name(READ_SOURCE_DATA_PAGE.getPrometheusMetricName())
              .buckets(READ_WRITE_BUCKETS_SECONDS)
              .help(HELP_PREFIX + READ_SOURCE_DATA_PAGE.getDescription())
              .register()
      ).put(
          SOURCE_FILTER_EVALUATION_DURATION,
          buildRecordHistogram()
              .name(SOURCE_FILTER_EVALUATION_DURATION.getPrometheusMetricName())
              .buckets(SOURCE_FILTER_EVALUATION_BUCKETS_SECONDS)
              .help(HELP_PREFIX + SOURCE_FILTER_EVALUATION_DURATION.getDescription())
              .register()
      ).put(
          TOTAL_DURATION,
          buildRecordHistogram()
              .name(TOTAL_DURATION.getPrometheusMetricName())
              .buckets(TIME_BUCKETS_SECONDS)
              .help(HELP_PREFIX + TOTAL_DURATION.getDescription())
              .register()
      ).build();

  @Override
  public Timer startTimer(RecordReplicaLoadMetricsName metricName) {
    Histogram histogram = HISTOGRAMS.get(metricName);
    // A name with no entry, such as one meant for the count or observe loggers, becomes an
    // IllegalArgumentException here instead of a NullPointerException on the next line.
    if (histogram == null) {
      throw new IllegalArgumentException(metricName + " has no associated timer");
    }
    // Timing starts at this call, not when the phase begins, so the caller should request the
    // timer immediately before the work it measures.
    return histogram.startTimer();
  }
}
