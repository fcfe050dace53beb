/*
 * Records immediate-sync metrics in Prometheus through thin instance methods over static
 * collectors. Each labelled method maps the write origin to a label value, using "unknown" for
 * null, and updates its collector. The retry and timeout counters take no label and so sum over
 * all origins.
 */
package com.torneno.record.replicainteraction;

import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordCounter;
import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordHistogram;

import com.torneno.record.service.ReplicaSourceWriteOrigin;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Prometheus metrics of immediate syncs (writes that update the synced data right away), by write
 * origin. The metrics are static and registered once with the default registry, so every instance
 * shares them.
 */
public class ReplicaInteractionPrometheusMetrics {
  /**
   * Label values are the origin enum names, so each origin constant gets its own time series in
   * every labelled collector.
   */
  private static final String LABEL_ORIGIN = "write_origin";

  /**
   * Bucket bounds are in milliseconds, from 10 ms to 60 s. Prometheus buckets are cumulative, so a
   * 300 ms load counts in the 500 bucket and in every larger one.
   */
  private static final Histogram LOAD_UPDATES_RESPONSE_TIME = buildRecordHistogram()
      .name("immediate_sync_response_time_milliseconds")
      .help("Time taken to load updated rows into the synced data, in milliseconds")
      .buckets(10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 30000, 60000)
      .labelNames(LABEL_ORIGIN)
      .register();
  private static final Counter RECORD_TYPES_PROCESSED = buildRecordCounter()
      .name("immediate_sync_record_types_processed_total")
      .help("Number of record types whose updates were loaded into the synced data")
      .labelNames(LABEL_ORIGIN)
      .register();
  private static final Counter RECORD_ROWS_UPDATED = buildRecordCounter()
      .name("immediate_sync_record_rows_updated_total")
      .help("Number of record rows loaded into the synced data")
      .labelNames(LABEL_ORIGIN)
      .register();
  private static final Counter ERRORS = buildRecordCounter()
      .name("immediate_sync_errors_total")
      .help("Number of failures loading updates into the synced data")
      .labelNames(LABEL_ORIGIN)
      .register();
  private static final Counter UNCATEGORIZED_ERRORS = buildRecordCounter()
      .name("immediate_sync_uncategorized_errors_total")
      .help("Number of failures loading updates into the synced data that have no specific cause")
      .labelNames(LABEL_ORIGIN)
      .register();
  /**
   * Unlabelled, so retries from all origins add to one series.
   */
  private static final Counter RETRIES = buildRecordCounter()
      .name("immediate_sync_commit_retries_total")
      .help("Number of commits of updates to the synced data that were retried")
      .register();
  private static final Counter TIMEOUTS = buildRecordCounter()
      .name("immediate_sync_commit_timeouts_total")
      .help("Number of commits of updates to the synced data that gave up after retrying too long")
      .register();

  private static String label(ReplicaSourceWriteOrigin origin) {
    // Without an origin, updates still land in a single series labelled unknown.
    return origin == null ? "unknown" : origin.name();
  }

  public void logLoadUpdatesToReplicaResponseTimes(ReplicaSourceWriteOrigin origin, long durationMs) {
    // The duration is not converted, so the caller must pass milliseconds to match the bucket
    // bounds.
    LOAD_UPDATES_RESPONSE_TIME.labels(label(origin)).observe(durationMs);
  }

  public void incrementNumRecordTypesProcessed(ReplicaSourceWriteOrigin origin, int numRecordTypes) {
    // Counter.inc rejects a negative amount, so numRecordTypes must not be below zero.
    RECORD_TYPES_PROCESSED.labels(label(origin)).inc(numRecordTypes);
  }

  public void incrementNumRecordRowsUpdated(ReplicaSourceWriteOrigin origin, int numRows) {
    // The same rule holds here: numRows must not be negative.
    RECORD_ROWS_UPDATED.labels(label(origin)).inc(numRows);
  }

  public void incrementErrorsLoadingUpdatesToReplicaCount(ReplicaSourceWriteOrigin origin) {
    ERRORS.labels(label(origin)).inc();
  }

  public void incrementUncategorizedErrorsLoadingUpdatesToReplicaCount(ReplicaSourceWriteOrigin origin) {
    // Kept in its own counter; this method does not also increment ERRORS.
    UNCATEGORIZED_ERRORS.labels(label(origin)).inc();
  }

  public void incrementNumRyowRetries() {
    RETRIES.inc();
  }

  public void incrementNumRyowTimeouts() {
    TIMEOUTS.inc();
  }
}
