/*
 * Gathers every metric of a replica load behind one interface: timing wrappers around callables
 * and runnables, a sync timer that also logs metrics with the source type and load context, counts
 * and observations of rows, cells, retries, schema mismatches, invalid values and update outcomes,
 * and product metrics for failed, skipped and canceled syncs. The three lower-level loggers are
 * reachable through getters. The metadata out-of-sync timer is kept on a
 * RecordReplicaLoadMetricTimer rather than here. For that reason startMetadataOutOfSyncTimer must
 * run on it before logMetadataOutOfSyncDuration can observe a duration.
 */
package com.torneno.record.metrics;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceSchemaMismatchException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SyncConfig;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Main entry for logging Record Replica load related metrics: timer, observe and count metrics,
 * traces and product metrics (see RecordReplicaLoadMetricsLoggerImpl).
 */
public interface RecordReplicaLoadMetricsLogger {

  /** A sentinel for "no timer ran". Real durations observed by a timer are never negative. */
  double NO_DURATION = -1d;

  /** How a cancel request of a running sync ended, as reported in the cancellation product metric. */
  enum SynCancellationStatus {
    /**
     * This is the only status the enum defines, so every cancellation product metric reports it.
     */
    SYNC_CANCELED
  }

  <E> E time(RecordReplicaLoadMetricsName name, String recordTypeUuid, Callable<E> timeable);

  void time(RecordReplicaLoadMetricsName name, String recordTypeUuid, Runnable timeable);

  /**
   * Like time, but with the source type, subtype and load context, so that metrics of the
   * ReplicaLoadResult produced by the callable can be logged with them.
   */
  ReplicaLoadResult timeSyncAndLogMetrics(RecordReplicaLoadMetricsName name, String recordTypeUuid,
      RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType, ReplicaLoadContext replicaLoadContext,
      Callable<ReplicaLoadResult> timeable);

  /**
   * Takes the number of rows synced together with the sync config and whether a rolling sync was
   * used, for the record type and context given.
   */
  void logSyncLimitMetrics(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReplicaLoadContext replicaLoadContext,
      int numRowsSynced, SyncConfig syncConfig, boolean usedRollingSync);

  void logRelatedRecordSyncFilterMetrics(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ReplicaLoadContext replicaLoadContext, String metricKey);

  void logBatchRetry(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, boolean forRead, boolean retrySuccess, boolean syncFailure);

  /**
   * The timer is stored on metricTimer so that a later logMetadataOutOfSyncDuration call can
   * observe it.
   */
  default void startMetadataOutOfSyncTimer(RecordReplicaLoadMetricTimer metricTimer) {
    // The timer is started under metricTimer's own metric name, from a
    // RecordReplicaLoadMetadataTimeLogger created for this call.
    metricTimer.setTimer(new RecordReplicaLoadMetadataTimeLogger().startTimer(metricTimer.getMetricName()));
  }

  /**
   * Returns NO_DURATION when no timer was ever started on metricTimer, or when metricTimer is
   * null, so callers can tell "not measured" apart from a real duration.
   */
  default double logMetadataOutOfSyncDuration(String recordTypeUuid, RecordReplicaLoadMetricTimer metricTimer) {
    // The timer is not cleared here. A second call with the same metricTimer therefore observes
    // the same timer again.
    return metricTimer != null && metricTimer.getTimer() != null ? metricTimer.getTimer().observeDuration() : NO_DURATION;
  }

  void logSchemaMismatchErrors(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, SourceSchemaMismatchException exception);

  void logFailedAndSkippedRecordSyncProductMetric(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext);

  /**
   * Maps each category of invalid value to the number of such values found in the load.
   */
  void logInvalidAdsValues(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts);

  void logBatchUpdateOpportunity(ReplicaLoadContext replicaLoadContext, boolean updatesBatched, int numberOfEntities,
      int maxNumberOfRows);

  void logFetched(String recordTypeUuid, long rowsFetched, long cellsFetched, ReplicaLoadCause replicaLoadCause);

  /**
   * Unlike logFetched, this takes a column count as an int rather than a cell count, so callers
   * pass columns here.
   */
  void logLoaded(String recordTypeUuid, long rowsLoaded, int columnsLoaded, ReplicaLoadCause replicaLoadCause);

  void logRecordUpdateSuccess(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, long rowCount, long updateDurationMillis);

  void logRecordUpdateFailure(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, RecordDataSyncException errorReason, long rowCount, long updateDurationMillis);

  void logCanceledSyncProductMetric(ReadOnlyRecordSource sourceCfg, ReplicaLoadCause replicaLoadCause,
      SynCancellationStatus status);

  void logFailedAdsReservation(String reservationSource);

  /**
   * These three getters hand out the lower-level loggers, for metrics that have no method of their
   * own on this interface.
   */
  RecordReplicaLoadTimeLogger getTimerLogger();

  RecordReplicaLoadCountLogger getCounterLogger();

  RecordReplicaLoadObserveLogger getObserveLogger();
}
