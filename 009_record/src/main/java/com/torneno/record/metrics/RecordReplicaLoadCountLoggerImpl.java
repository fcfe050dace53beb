/*
 * Counts replica-load activity in Prometheus counters, each split by one replica-load-cause label
 * whose value is the cause enum's toString. The counters are static, so they are built and
 * registered once when the class loads, and every instance, including the one the Spring config
 * creates, writes to the same series. A static block creates zero-valued children for known causes
 * so those series are exported before any event. Each public method looks up the child for the
 * given cause and increments it by one or by a supplied amount.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordCounter;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;
import com.torneno.record.service.ReplicaLoadCause;

import io.prometheus.client.Counter;

import java.util.stream.Stream;

public final class RecordReplicaLoadCountLoggerImpl implements RecordReplicaLoadCountLogger {

  /**
   * Every counter declares exactly this one label, so every labels(...) call must pass exactly one
   * value.
   */
  private static final String LABEL_REPLICA_LOAD_CAUSE = "replica_load_cause";

  /**
   * Each counter takes its name and description from its RecordReplicaLoadMetricsName entry and
   * appends the suffix that provideRenameSuffix returns for the helper's namespace, subsystem and
   * that name. register() adds the counter to the default Prometheus registry, where registering
   * the same name twice fails during class initialization.
   */
  private static final Counter COUNTER_RECORD_REPLICA_LOAD_ROW = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.TOTAL_ROWS_LOADED.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.TOTAL_ROWS_LOADED.getDescription()
          + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.TOTAL_ROWS_LOADED.getPrometheusMetricName()
      ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  private static final Counter COUNTER_RECORD_REPLICA_LOAD_CELL = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.TOTAL_CELLS_LOADED.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.TOTAL_CELLS_LOADED.getDescription()
          + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.TOTAL_CELLS_LOADED.getPrometheusMetricName()
      ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  /**
   * These count rows and cells read from sources, as opposed to the loaded rows and cells above.
   * They are not pre-created in the static block, so a cause's series appears only after its first
   * logFetchedRecordDataDimensions call.
   */
  private static final Counter COUNTER_RECORD_REPLICA_LOAD_SOURCE_ROWS = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.TOTAL_ROWS_FETCHED.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.TOTAL_ROWS_FETCHED.getDescription()
          + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.TOTAL_ROWS_FETCHED.getPrometheusMetricName()
      ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  private static final Counter COUNTER_RECORD_REPLICA_LOAD_SOURCE_CELLS = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.TOTAL_CELLS_FETCHED.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.TOTAL_CELLS_FETCHED.getDescription()
          + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.TOTAL_CELLS_FETCHED.getPrometheusMetricName()
      ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  /**
   * This counter is also left out of the static block, so its per-cause series first appears on
   * the first logUpdatedPrimaryKeysProcessed call.
   */
  private static final Counter COUNTER_RECORD_REPLICA_QUEUE_PKS_PROCESSED = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.QUEUE_PKS_PROCESSED.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.QUEUE_PKS_PROCESSED.getDescription()
          + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.QUEUE_PKS_PROCESSED.getPrometheusMetricName()
      ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  private static final Counter COUNTER_RECORD_REPLICA_LOAD_RETRIED = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_RETRIED_COUNT.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.REPLICA_LOAD_RETRIED_COUNT.getDescription()
          + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.REPLICA_LOAD_RETRIED_COUNT.getPrometheusMetricName()
      ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  private static final Counter COUNTER_RECORD_REPLICA_LOAD_ABORTED = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_ABORTED_COUNT.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.REPLICA_LOAD_ABORTED_COUNT.getDescription()
          + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.REPLICA_LOAD_ABORTED_COUNT.getPrometheusMetricName()
      ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  private static final Counter COUNTER_RECORD_REPLICA_LOAD_FAILED = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_FAILED_COUNT.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.REPLICA_LOAD_FAILED_COUNT.getDescription()
          + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.REPLICA_LOAD_FAILED_COUNT.getPrometheusMetricName()
      ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  /**
   * This counter is incremented with a caller-supplied string rather than a ReplicaLoadCause,
   * although it is pre-created with the enum's toString values.
   */
  private static final Counter COUNTER_LOAD_WITH_BINGE_ERRORS = buildRecordCounter()
      .name(RecordReplicaLoadMetricsName.BINGE_LOAD_ERROR_COUNT.getPrometheusMetricName())
      .help(RecordReplicaLoadMetricsName.BINGE_LOAD_ERROR_COUNT.getDescription()
        + OldMetricsHandlerUtil.provideRenameSuffix(
          RecordPrometheusMetricsHelper.getNamespace(),
          RecordPrometheusMetricsHelper.getSubsystem(),
          RecordReplicaLoadMetricsName.BINGE_LOAD_ERROR_COUNT.getPrometheusMetricName()
        ))
      .labelNames(LABEL_REPLICA_LOAD_CAUSE)
      .register();

  static {
    // Calling labels(cause) without inc() creates the child at zero, so each cause shows a 0
    // series instead of no series. This runs for every ReplicaLoadCause value on the row, cell,
    // aborted, failed and binge-error counters.
    Stream.of(ReplicaLoadCause.values())
        .map(ReplicaLoadCause::toString)
        .forEach(cause -> {
          COUNTER_RECORD_REPLICA_LOAD_ROW.labels(cause);
          COUNTER_RECORD_REPLICA_LOAD_CELL.labels(cause);
          COUNTER_RECORD_REPLICA_LOAD_ABORTED.labels(cause);
          COUNTER_RECORD_REPLICA_LOAD_FAILED.labels(cause);
          COUNTER_LOAD_WITH_BINGE_ERRORS.labels(cause);
        });

    // The retry counter is only pre-registered for the MANUAL_REQUEST and SCHEDULED load causes.
    Stream.of(ReplicaLoadCause.MANUAL_REQUEST, ReplicaLoadCause.SCHEDULED)
        .map(ReplicaLoadCause::toString)
        .forEach(cause -> COUNTER_RECORD_REPLICA_LOAD_RETRIED.labels(cause));
  }

  /**
   * One call moves both counters, so loaded rows and cells for a cause stay paired. For example,
   * (1200, 36000, cause) adds 1200 to that cause's row series and 36000 to its cell series.
   * Counter.inc rejects a negative amount with IllegalArgumentException, and a null cause fails on
   * toString.
   */
  @Override
  public void logLoadedRecordDataDimensions(long rowsLoaded, long cellsLoaded, ReplicaLoadCause replicaLoadCause) {
    COUNTER_RECORD_REPLICA_LOAD_ROW.labels(replicaLoadCause.toString()).inc(rowsLoaded);
    COUNTER_RECORD_REPLICA_LOAD_CELL.labels(replicaLoadCause.toString()).inc(cellsLoaded);
  }

  /**
   * This has the same pairing as the loaded-data method but targets the source counters; inc
   * widens the long arguments to double.
   */
  @Override
  public void logFetchedRecordDataDimensions(long rowsReadFromSources, long cellsReadFromSources, ReplicaLoadCause replicaLoadCause) {
    COUNTER_RECORD_REPLICA_LOAD_SOURCE_ROWS.labels(replicaLoadCause.toString()).inc(rowsReadFromSources);
    COUNTER_RECORD_REPLICA_LOAD_SOURCE_CELLS.labels(replicaLoadCause.toString()).inc(cellsReadFromSources);
  }

  /**
   * For causes other than the two pre-created ones, the first call here creates the series, which
   * then reads 1.
   */
  @Override
  public void logRetriedReplicaLoad(ReplicaLoadCause replicaLoadCause) {
    COUNTER_RECORD_REPLICA_LOAD_RETRIED.labels(replicaLoadCause.toString()).inc();
  }

  @Override
  public void logAbortedReplicaLoad(ReplicaLoadCause replicaLoadCause) {
    COUNTER_RECORD_REPLICA_LOAD_ABORTED.labels(replicaLoadCause.toString()).inc();
  }

  @Override
  public void logFailedReplicaLoad(ReplicaLoadCause replicaLoadCause) {
    COUNTER_RECORD_REPLICA_LOAD_FAILED.labels(replicaLoadCause.toString()).inc();
  }

  /**
   * This adds the number of processed keys; for example, 50 raises the cause's series by 50. Zero
   * leaves the value unchanged but still creates the series.
   */
  public void logUpdatedPrimaryKeysProcessed(final long numUpdatedPrimaryKeys, ReplicaLoadCause replicaLoadCause) {
    COUNTER_RECORD_REPLICA_QUEUE_PKS_PROCESSED.labels(replicaLoadCause.toString()).inc(numUpdatedPrimaryKeys);
  }


  @Override
  public void logErrorsLoadingRecordsWithBinge(String cause) {
    // The string is used as given, so each distinct value becomes its own series. Values that
    // differ from the enum's toString never reach the pre-created zero series.
    COUNTER_LOAD_WITH_BINGE_ERRORS.labels(cause).inc();
  }
}
