/*
 * Records metrics for replica loads in three ways: Prometheus histogram timers, a CSV-style trace
 * row written through log4j, and product metrics whose dotted keys are built from format strings.
 * The key parts are source type text, sync scenario, outcome and a metric name.
 * `timeSyncAndLogMetrics` wraps a whole sync and, once it ends, derives duration, row count,
 * filter percentage and failure details from the returned result. The other public methods record
 * single events such as batch retries, limit warnings, schema mismatches or invalid values.
 * `COLUMN_NAMES` is shared by `TraceLayout`'s header and by `logTrace`'s column positions, so its
 * order defines the trace format. `startMetadataOutOfSyncTimer` must run before
 * `logMetadataOutOfSyncDuration` for a real duration to come back.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.ProductMetricsKeyHelper.sourceTypeProductMetricText;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.*;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.*;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.datasync.error.HasDetailedErrors;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceSchemaMismatchException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.SafeTracer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import io.prometheus.client.Histogram;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Main class for logging Record Replica load related metrics.
 * Includes functionality for tracing timer, observe and count metrics.
 */
public final class RecordReplicaLoadMetricsLogger {

  /**
   * Sentinel returned by `logMetadataOutOfSyncDuration` when no timer exists; being negative, it
   * cannot be confused with a measured duration in seconds.
   */
  static final double NO_DURATION = -1d;

  /**
   * `logTrace` builds and writes rows through this logger only when its INFO level is enabled.
   */
  private static final Logger TRACE_LOGGER = Logger.getLogger(RecordReplicaLoadMetricsLogger.class);
  /**
   * Fixes both the trace header (via `TraceLayout`) and the cell order in `logTrace`, which skips
   * the first two entries and matches the rest against metric descriptions. A metric whose
   * description is absent here gets a trace row with every field empty.
   */
  private static final List<String> COLUMN_NAMES =
      Arrays.asList(
          "Timestamp",
          "Record Type UUID",
          CREATE_ADS_ATTRS.getDescription(),
          READ_SOURCE_DATA_PAGE.getDescription(),
          SOURCE_FILTER_EVALUATION_DURATION.getDescription(),
          WRITE_ADS_DATA_BATCH.getDescription(),
          REPLICA_LOAD_DURATION.getDescription(),
          BATCH_LOADING_PHASE_DURATION.getDescription(),
          QUEUE_PROCESSING_DURATION.getDescription(),
          DELETE_ADS_ATTRS.getDescription(),
          TOTAL_DURATION.getDescription(),
          TOTAL_ROWS_LOADED.getDescription(),
          TOTAL_CELLS_LOADED.getDescription(),
          TOTAL_ROWS_FETCHED.getDescription(),
          TOTAL_CELLS_FETCHED.getDescription(),
          REPLICA_LOAD_RETRIED_COUNT.getDescription(),
          REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT.getDescription(),
          REPLICA_LOAD_ABORTED_COUNT.getDescription(),
          REPLICA_LOAD_FAILED_COUNT.getDescription(),
          REPLICA_REAPED_OBJECT_COUNT.getDescription(),
          QUEUE_PKS_PROCESSED.getDescription(),
          METADATA_OUT_OF_SYNC_DURATION_SETUP_PHASE.getDescription(),
          METADATA_OUT_OF_SYNC_DURATION_LOADING_PHASE.getDescription(),
          METADATA_OUT_OF_SYNC_DURATION_PROCESSING_PHASE.getDescription()
      );

  /**
   * Four slots, in order: source type text, sync scenario, "success" or "fail", and either a
   * metric name or the failure details.
   */
  private static final String PRODUCT_METRIC_KEY = "record.sync.%s.%s.%s.%s";
  /**
   * Two slots: source type text and sync scenario.
   */
  private static final String SKIPPED_SYNC_PRODUCT_METRIC_KEY = "record.sync.%s.%s.skipFailedSync";
  /**
   * Chosen by `getProductMetricKey` for writes originating from `CONNECTED_SYSTEM_SALESFORCE`; it
   * keeps the same four slots in the same order, so callers fill either key identically.
   */
  private static final String SALESFORCE_SYNC_UPDATE_PRODUCT_METRIC_KEY =
      "integration.execution.[plugin.[Salesforce].[Salesforce].RYOW].sync.%s.%s.%s.%s";
  /**
   * Slots: source type text, sync scenario, and a mismatch type taken from
   * `SCHEMA_MISMATCH_TYPES`.
   */
  private static final String SCHEMA_MISMATCH_PRODUCT_METRIC_KEY = "record.schemaMismatchError.%s.%s.%s";
  /**
   * Slots: source type text, sync scenario, "read" or "write", and the retry outcome chosen in
   * `logBatchRetry`.
   */
  private static final String BATCH_RETRY_PRODUCT_METRIC_KEY = "record.sync.%s.%s.batchRetry.%s.%s";
  /**
   * Slots: source type text, sync scenario, and the category key of an invalid-value metric.
   */
  private static final String ADS_INVALID_VALUE_PRODUCT_METRIC_KEY = "record.invalidValue.%s.%s.%s";
  //record.sync.database.One_off_Write.success.exceedsMaxRowUpdatesPerTx.entities
  //record.sync.database.One_off_Write.success.exceedsMaxRowUpdatesPerTx.rows
  private static final String RECORD_UPDATES_VIA_BATCHES_METRIC_KEY = "record.sync.database.%s.%s.exceedsMaxRowUpdatesPerTx.%s";

  /**
   * Short reason text per error code. Several codes share one text, for example both source
   * expression codes map to "SourceExpressionError", so their metrics aggregate under one reason.
   * Guava's builder rejects a repeated key at `build()`, which would fail class initialization.
   */
  static final Map<ErrorCode, String> ERROR_CODE_REASONS = ImmutableMap.<ErrorCode, String>builder()
      .put(RECORD_DATA_SYNC_SOURCE_BATCH_READ_FAILED, "SourceBatchReadFailed")
      .put(RECORD_DATA_SYNC_SOURCE_NO_RESPONSE, "SourceNoResponse")
      .put(RECORD_DATA_SYNC_TARGET_BATCH_WRITE_FAILED, "TargetBatchWriteFailed")
      .put(RECORD_DATA_SYNC_TARGET_SYSTEM_FAILURE, "TargetSystemFailure")
      .put(RECORD_DATA_SYNC_GENERIC_ERROR, "GenericError")
      .put(RECORD_DATA_SYNC_NON_SYNCED_RECORD_TYPE_SOURCE, "NonSyncedRecordTypeSource")
      .put(RECORD_DATA_SYNC_MODEL_CHANGED, "ModelChanged")
      .put(RECORD_DATA_SYNC_SOURCE_SCHEMA_MISMATCH, "SourceSchemaMismatch")
      .put(RECORD_DATA_SYNC_SOURCE_BAD_CREDENTIALS, "SourceBadCredentials")
      .put(RECORD_DATA_SYNC_SOURCE_EXPRESSION_ERROR, "SourceExpressionError")
      .put(RECORD_DATA_SYNC_SOURCE_EXPRESSION_BATCH_ERROR, "SourceExpressionError")
      .put(RECORD_DATA_SYNC_EXCEEDS_REPLICA_ROW_LIMIT, "ExceedsReplicaRowLimit")
      .put(RECORD_DATA_SYNC_SOURCE_TABLE_NOT_FOUND, "SourceTableNotFound")
      .put(RECORD_DATA_SYNC_TARGET_DISK_FULL, "TargetDiskFull")
      .put(RECORD_DATA_SYNC_TARGET_INVALID_VALUE, "TargetInvalidValue")
      .put(RECORD_DATA_SYNC_TARGET_ROW_TOO_BIG, "TargetRowTooBig")
      .put(RECORD_DATA_SYNC_SOURCE_GENERIC_ERROR, "SourceGenericError")
      .put(RECORD_DATA_SYNC_SOURCE_INVALID_VALUE, "SourceInvalidValue")
      .put(RECORD_DATA_SYNC_SOURCE_INVALID_VALUE_ZERO_DATE, "SourceInvalidValueZeroDate")
      .put(RECORD_DATA_SYNC_SOURCE_INVALID_VALUE_ZERO_DATE_TIME, "SourceInvalidValueZeroDateTime")
      .put(RECORD_DATA_SYNC_SOURCE_DATA_NULL_PK, "SourceDataNullPk")
      .put(RECORD_DATA_SYNC_TOO_MANY_ROWS_UPDATED, "TooManyRowsUpdated")
      .put(RECORD_DATA_SYNC_INVALID_SOURCE_FILTER, "InvalidSourceFilter")
      .put(RECORD_DATA_SYNC_EXCEEDS_MAX_SYNC_DURATION, "ExceedsMaxSyncDuration")
      .put(RECORD_DATA_SYNC_NON_UNIQUE_VALUE, "UniquenessError")
      .put(RECORD_DATA_SYNC_VALUE_EXCEEDS_LENGTH, "ValueLengthError")
      .put(RECORD_DATA_SYNC_GET_BY_ID_EXPRESSION_ERROR, "PartialSyncExpressionError")
      .put(RECORD_DATA_SYNC_SOURCE_NOT_FOUND, "SourceNotFound")
      .put(RECORD_DATA_SYNC_REAPER_EXECUTED, "ReaperStoppedSync")
      .put(RECORD_DATA_SYNC_UNIQUE_KEY_EXCEPTION, "UniqueKeyException")
      .put(RECORD_DATA_SYNC_ROLLING_SYNC_FIELD_INVALID, "InvalidRollingSyncSortFieldException")
      .put(RECORD_WRITE_SOURCE_NO_RESPONSE, "WriteSourceNoResponse")
      .put(RECORD_WRITE_SOURCE_BAD_CREDENTIALS, "WriteBadCredentials")
      .put(RECORD_WRITE_SOURCE_GENERIC_ERROR, "WriteGenericError")
      .put(RECORD_WRITE_DATA_INTEGRITY_VIOLATION, "DataIntegrityViolation")
      .put(RECORD_MUTATION_WRONG_INPUT_TYPE, "WrongType")
      .put(RECORD_MUTATION_NULL_INPUT, "NullInput")
      .put(RECORD_MUTATION_EMPTY_INPUT, "EmptyInput")
      .put(RECORD_MUTATION_INVALID_RECORD_TYPE_INPUT, "InvalidRecordTypeKind")
      .put(RECORD_MUTATION_INPUT_SYNC_INVALID, "SyncInvalid")
      .put(RECORD_UPDATE_INPUT_TOO_MANY_ROWS, "UpdateTooManyRows")
      .put(RECORD_DELETE_INPUT_TOO_MANY_ROWS, "DeleteTooManyRows")
      .put(RECORD_MUTATION_RECORD_INPUT_DOES_NOT_EXIST, "InvalidRecordType")
      .put(RECORD_MUTATION_FIELD_CAST_ERROR, "FieldCastError")
      .put(RECORD_MUTATION_DUPLICATE_RECORD_ID, "DuplicateRecordId")
      .put(RECORD_MUTATION_MULTIPLE_DATA_SOURCES, "MultipleDataSources")
      .put(RECORD_MUTATION_SOURCE_COLUMN_NOT_FOUND, "SourceColumnNotFound")
      .put(RECORD_MUTATION_SOURCE_COLUMN_TYPE_MISMATCH, "SourceColumnTypeMismatch")
      .put(RECORD_MUTATION_SOURCE_PRIMARY_KEY_MISMATCH, "SourcePrimaryKeyMismatch")
      .put(RECORD_MUTATION_UNIQUENESS_CONSTRAINT_MISMATCH, "UniquenessConstraintMismatch")
      .put(RECORD_MUTATION_SOURCE_SCHEMA_MISMATCH, "SourceSchemaMismatch")
      .put(RECORD_MUTATION_TABLE_NOT_FOUND, "SourceTableNotFound")
      .put(RECORD_MUTATION_MULTIPLE_RECORD_TYPES, "MultipleRecordTypes")
      .put(RECORD_MUTATION_SEQUENCE_NOT_AVAILABLE, "SequenceNotAvailable")
      .put(RECORD_DATA_SYNC_BINGE_POST_PROCESSING_ERROR, "BingePostProcessingError")
      .build();
  /**
   * Lookup used by `logSchemaMismatchErrors` for the codes of detailed schema errors; any code not
   * listed here is reported under `UNKNOWN_ERROR`.
   */
  @VisibleForTesting
  static final Map<ErrorCode, String> SCHEMA_MISMATCH_TYPES = ImmutableMap.<ErrorCode, String>builder()
      .put(RECORD_DATA_SYNC_SOURCE_COLUMN_NOT_FOUND, "SourceColumnNotFound")
      .put(RECORD_DATA_SYNC_SOURCE_COLUMN_TYPE_MISMATCH, "SourceColumnTypeMismatch")
      .put(RECORD_DATA_SYNC_SOURCE_PRIMARY_KEY_MISMATCH, "SourcePrimaryKeyMismatch")
      .put(RECORD_DATA_SYNC_SOURCE_UNIQUE_CONSTRAINT_MISMATCH, "SourceUniqueConstraintMismatch")
      .build();
  /**
   * Fallback mismatch type used by `logSchemaMismatchErrors`.
   */
  static final String UNKNOWN_ERROR = "UnknownError";

  /**
   * The metric-name constants below fill the last slot of `PRODUCT_METRIC_KEY` or its Salesforce
   * variant.
   */
  private static final String FILTERED_ROW_COUNT_PRODUCT_METRIC = "rowCount";
  private static final String UNFILTERED_ROW_COUNT_PRODUCT_METRIC = "totalSourceRowCount";
  /**
   * A rounded whole percentage of rows written over total source rows, computed in
   * `timeSyncAndLogMetrics`.
   */
  private static final String FILTERED_ROW_COUNT_PERCENTAGE_PRODUCT_METRIC = "filterPercentage";
  /**
   * Logged with value 1 by `logSyncLimitMetrics` whenever rolling sync was used.
   */
  private static final String TRIGGERED_ROLLING_SYNC = "syncLatestDataTriggered";
  /**
   * This key and the next are logged only when rolling sync was not used and usage falls in (90%,
   * 100%]; the choice between them depends on whether rolling sync is enabled for the record type.
   */
  private static final String APPROACHING_LIMIT_ROLLING_SYNC_ENABLED = "approachingLimit.syncLatestDataEnabled";
  private static final String APPROACHING_LIMIT_ROLLING_SYNC_DISABLED = "approachingLimit.syncLatestDataDisabled";

  /**
   * Supplies the histogram timers started by `time` and `timeSyncAndLogMetrics`.
   */
  private final RecordReplicaLoadTimeLogger timerLogger;
  private final RecordReplicaLoadCountLogger counterLogger;
  private final RecordReplicaLoadObserveLogger observeLogger;
  /**
   * Used only to start metadata out-of-sync timers; stopping goes through the timer object stored
   * on the `RecordReplicaLoadMetricTimer`.
   */
  private final RecordReplicaLoadMetadataTimeLogger metadataTimeLogger;
  /**
   * Sink for every string-keyed product metric built in this class.
   */
  private final ProductMetricsRecorder productMetricsRecorder;
  /**
   * Wraps only the callable in `time`; `timeSyncAndLogMetrics` calls its callable directly.
   */
  private final SafeTracer tracer;

  /**
   * Stores the collaborators as given, with no null checks.
   */
  public RecordReplicaLoadMetricsLogger(RecordReplicaLoadTimeLogger timerLogger,
      RecordReplicaLoadCountLogger counterLogger, RecordReplicaLoadObserveLogger observeLogger,
      RecordReplicaLoadMetadataTimeLogger metadataTimeLogger, ProductMetricsRecorder productMetricsRecorder,
      SafeTracer tracer) {
    this.timerLogger = timerLogger;
    this.counterLogger = counterLogger;
    this.observeLogger = observeLogger;
    this.metadataTimeLogger = metadataTimeLogger;
    this.productMetricsRecorder = productMetricsRecorder;
    this.tracer = tracer;
  }

  /**
   * Starts the timer before the traced call, so tracer overhead is counted in the duration.
   * Runtime exceptions pass through unchanged and checked ones are wrapped in `RuntimeException`.
   * The `finally` block records the duration and a trace row whether the callable returns or
   * throws.
   */
  public <E> E time(RecordReplicaLoadMetricsName name, String recordTypeUuid, Callable<E> timeable) {
    Histogram.Timer timer = timerLogger.startTimer(name);
    E value;
    try {
      value = tracer.traceDangerousDebug(name.getPrometheusMetricName(), timeable);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      // `observeDuration` adds the elapsed seconds to the histogram and returns them for the trace
      // row.
      logTrace(name, recordTypeUuid, timer.observeDuration());
    }

    return value;
  }

  /**
   * Times a sync and, when it returns a result, records product metrics for it. If the callable
   * throws, `replicaLoadResult` stays null. Only the histogram and trace row are then recorded,
   * and the exception propagates as in `time`. A result marked aborted also skips every product
   * metric.
   */
  public ReplicaLoadResult timeSyncAndLogMetrics(
      RecordReplicaLoadMetricsName name,
      String recordTypeUuid,
      RecordSourceType recordSourceType,
      RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext,
      Callable<ReplicaLoadResult> timeable
  ) {
    Histogram.Timer timer = timerLogger.startTimer(name);
    // Null is the signal the `finally` block uses to tell a thrown call from a returned result.
    ReplicaLoadResult replicaLoadResult = null;

    try {
      replicaLoadResult = timeable.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      // Seconds with a fraction; the duration metric below converts it by multiplying by 1000 and
      // truncating, so 1.2345 s becomes 1234 ms.
      double durationSec = timer.observeDuration();
      logTrace(name, recordTypeUuid, durationSec);

      // Log product metrics for sync.
      // Note: Does not log metrics when sync was aborted, only in case of success or failure.
      if (replicaLoadResult != null && !replicaLoadResult.wasAborted()) {
        // Log the duration and the number of rows for each sync, regardless of success or failure.
        logRecordSyncProductMetric(
            replicaLoadResult.wasSuccessful(),
            recordSourceType,
            recordSourceSubType,
            replicaLoadContext,
            "duration",
            (long) (durationSec * 1000)
        );
        // A failed sync reports 0 rows rather than whatever the result holds; for a successful one
        // the count is read with `intValue()` and widened to long.
        logRecordSyncProductMetric(
            replicaLoadResult.wasSuccessful(),
            recordSourceType,
            recordSourceSubType,
            replicaLoadContext,
            FILTERED_ROW_COUNT_PRODUCT_METRIC,
            replicaLoadResult.wasSuccessful() ? replicaLoadResult.getReplicaRowsWritten().intValue() : 0L
        );
        // Same pattern as the filtered count, but for all rows read from the source before
        // filtering.
        logRecordSyncProductMetric(
            replicaLoadResult.wasSuccessful(),
            recordSourceType,
            recordSourceSubType,
            replicaLoadContext,
            UNFILTERED_ROW_COUNT_PRODUCT_METRIC,
            replicaLoadResult.wasSuccessful()
                ? replicaLoadResult.getTotalSourceRows().intValue()
                : 0L
        );
        // For example, 450 written of 500 source rows gives 0.9 × 100 = 90. With both counts 0,
        // the double division yields NaN, which `Math.round` turns into 0. A failed sync reports 0
        // directly.
        logRecordSyncProductMetric(
            replicaLoadResult.wasSuccessful(),
            recordSourceType,
            recordSourceSubType,
            replicaLoadContext,
            FILTERED_ROW_COUNT_PERCENTAGE_PRODUCT_METRIC,
            replicaLoadResult.wasSuccessful()
                ? Math.round((replicaLoadResult.getReplicaRowsWritten().doubleValue() /
                replicaLoadResult.getTotalSourceRows().doubleValue()) * 100)
                : 0L
        );
        // Log the sync error that caused the failure, if present.
        if (!replicaLoadResult.wasSuccessful()) {
          // Records the failure details under the "fail" outcome and, for schema mismatches, a
          // per-code breakdown.
          logFailedRecordSyncProductMetric(
              recordSourceType,
              recordSourceSubType,
              replicaLoadContext,
              replicaLoadResult.getException()
          );
          // Only increments a counter when the error code is the binge post-processing error.
          logFailedRecordSyncWithBingePrometheusMetric(replicaLoadContext, replicaLoadResult.getException());
        }
      }
    }

    return replicaLoadResult;
  }

  /**
   * Records at most one product metric, always under the "success" outcome. Rolling-sync use takes
   * precedence over the approaching-limit check.
   */
  public void logSyncLimitMetrics(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ReplicaLoadContext replicaLoadContext,
      int numRowsWritten,
      SyncConfig syncConfig,
      boolean usedRollingSync
  ) {
    RecordSourceType recordSourceType = recordTypeDefinition.getSourceConfiguration().getSourceType();
    RecordSourceSubType recordSourceSubType = recordTypeDefinition.getSourceConfiguration().getSourceSubType();
    boolean rollingSyncEnabled = replicaLoadContext.isRollingSyncEnabledForRecord(recordTypeDefinition);

    // The cast makes the division floating point. For example, 950 rows against a maximum of 1000
    // gives 0.95, which is approaching the limit. Exactly 900 gives 0.90, which is not, because
    // the lower bound is strict. 1001 rows gives 1.001, which is above the range and logs nothing.
    double percentRowsUsed = (double) numRowsWritten / syncConfig.getMaxNumberOfRecords();
    boolean approachingSyncLimit = percentRowsUsed > .90 && percentRowsUsed <= 1.0;

    if (usedRollingSync) {
      logRecordSyncProductMetric(
          true,
          recordSourceType,
          recordSourceSubType,
          replicaLoadContext,
          TRIGGERED_ROLLING_SYNC,
          1L
      );
    } else if (approachingSyncLimit) {
      // Only this branch consults `rollingSyncEnabled`; it separates "near the limit with rolling
      // sync available" from "near the limit without it".
      String approachingLimitKey = rollingSyncEnabled ? APPROACHING_LIMIT_ROLLING_SYNC_ENABLED :
          APPROACHING_LIMIT_ROLLING_SYNC_DISABLED;
      logRecordSyncProductMetric(
          true,
          recordSourceType,
          recordSourceSubType,
          replicaLoadContext,
          approachingLimitKey,
          1L
      );
    }
  }

  public void logBatchRetry(
      RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, boolean forRead, boolean retrySuccess, boolean syncFailure
  ) {
    // The outcome slot is "success" whenever `retrySuccess` is true, regardless of `syncFailure`.
    // Otherwise it is "syncFailure" or "batchFailure". The key is recorded with no value attached.
    productMetricsRecorder.recordProductMetric(
        String.format(
            BATCH_RETRY_PRODUCT_METRIC_KEY,
            sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext),
            forRead ? "read" : "write",
            retrySuccess ? "success" : syncFailure ? "syncFailure" : "batchFailure"
        )
    );
  }

  /**
   * Stores the started timer on `metricTimer`, where `logMetadataOutOfSyncDuration` later finds
   * it; calling again replaces any timer already stored.
   */
  public void startMetadataOutOfSyncTimer(RecordReplicaLoadMetricTimer metricTimer) {
    Histogram.Timer timer = metadataTimeLogger.startTimer(metricTimer.getMetricName());
    metricTimer.setTimer(timer);
  }

  /**
   * Returns elapsed seconds and writes a trace row when a timer was started. A null `metricTimer`
   * or a missing timer returns `NO_DURATION` and records nothing. The timer stays on `metricTimer`
   * afterwards.
   */
  public double logMetadataOutOfSyncDuration(String recordTypeUuid, RecordReplicaLoadMetricTimer metricTimer) {
    if (metricTimer != null && metricTimer.getTimer() != null) {
      double durationSeconds = metricTimer.getTimer().observeDuration();
      logTrace(metricTimer.getMetricName(), recordTypeUuid, durationSeconds);
      return durationSeconds;
    }
    return NO_DURATION;
  }

  public void logSchemaMismatchErrors(
      RecordSourceType recordSourceType,
      RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext,
      SourceSchemaMismatchException exception
  ) {
    // Counts detailed errors per code and records one metric per distinct code. For example, three
    // column-not-found errors and one type mismatch give two records, with values 3 and 1.
    // Distinct unlisted codes each produce their own record under the same `UnknownError` key. An
    // empty list records nothing.
    exception.getDetailedErrors().stream()
        .map(HasDetailedErrors.DetailedError::getErrorCode)
        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
        .forEach((errorCode, metric) -> productMetricsRecorder.recordProductMetricsDataWithMetric(
            String.format(
                SCHEMA_MISMATCH_PRODUCT_METRIC_KEY,
                sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
                syncScenario(replicaLoadContext),
                SCHEMA_MISMATCH_TYPES.getOrDefault(errorCode, UNKNOWN_ERROR)
            ),
            metric
        ));
  }

  public void logFailedAndSkippedRecordSyncProductMetric(
      RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext) {
    // Records the skipped-sync key with no value; only the source and scenario vary.
    productMetricsRecorder.recordProductMetric(
        String.format(
            SKIPPED_SYNC_PRODUCT_METRIC_KEY,
            sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext)
        )
    );
  }

  public void logInvalidAdsValues(
      RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts) {
    // One record per map entry, carrying that entry's count; an empty map records nothing.
    invalidValueMetricCounts.forEach((metricCategory, count)
        -> productMetricsRecorder.recordProductMetricsDataWithCount(
        String.format(
            ADS_INVALID_VALUE_PRODUCT_METRIC_KEY,
            sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext),
            metricCategory.getCategoryKey()
        ), count));
  }

  public void logBatchUpdateOpportunity(ReplicaLoadContext replicaLoadContext, boolean updatesBatched,
      int numberOfEntities, int maxNumberOfRows) {
    // Both records share the scenario and outcome and differ only in the last segment. The key has
    // no source-type slot, so the "database" segment is fixed, as the sample keys above show.
    String syncScenario = syncScenario(replicaLoadContext);
    String successOrFail = updatesBatched ? "success" : "fail";

    productMetricsRecorder.recordProductMetricsDataWithMetric(
        String.format(
            RECORD_UPDATES_VIA_BATCHES_METRIC_KEY,
            syncScenario,
            successOrFail,
            "entities"
        ),
        numberOfEntities
    );
    productMetricsRecorder.recordProductMetricsDataWithMetric(
        String.format(
            RECORD_UPDATES_VIA_BATCHES_METRIC_KEY,
            syncScenario,
            successOrFail,
            "rows"
        ),
        maxNumberOfRows
    );

  }

  /**
   * Updates the fetched counters and writes two trace rows, one for rows and one for cells.
   */
  public void logFetched(String recordTypeUuid, long rowsFetched, long cellsFetched,
                         ReplicaLoadCause replicaLoadCause) {
      counterLogger.logFetchedRecordDataDimensions(rowsFetched, cellsFetched, replicaLoadCause);
      logTrace(RecordReplicaLoadMetricsName.TOTAL_ROWS_FETCHED, recordTypeUuid, rowsFetched);
      logTrace(RecordReplicaLoadMetricsName.TOTAL_CELLS_FETCHED, recordTypeUuid, cellsFetched);
  }

  public void logLoaded(String recordTypeUuid, long rowsLoaded, int columnsLoaded, ReplicaLoadCause replicaLoadCause) {
    // `rowsLoaded` is a long, so the int column count is widened before multiplying. For example,
    // 1000 rows × 12 columns gives 12000 cells without int overflow.
    long cellsLoaded = rowsLoaded * columnsLoaded;

    counterLogger.logLoadedRecordDataDimensions(rowsLoaded, cellsLoaded, replicaLoadCause);
    logTrace(RecordReplicaLoadMetricsName.TOTAL_ROWS_LOADED, recordTypeUuid, rowsLoaded);
    logTrace(RecordReplicaLoadMetricsName.TOTAL_CELLS_LOADED, recordTypeUuid, cellsLoaded);
  }

  /**
   * Writes one row: the UUID, then one comma-led field for each column after the first two. Only
   * the column whose description equals the metric's description gets the value. For example,
   * `REPLICA_LOAD_DURATION` at 2.5 yields "uuid,,,,,2.5" followed by empty fields. Values print as
   * doubles, so a count of 500 appears as "500.0". A null UUID makes the `StringBuilder`
   * constructor throw when INFO is enabled.
   */
  private void logTrace(RecordReplicaLoadMetricsName name, String recordTypeUuid,
                        double metricValue) {
    if (TRACE_LOGGER.isInfoEnabled()) {
      StringBuilder traceBuilder = new StringBuilder(recordTypeUuid);
      //the 2 index is to account for Timestamp and Record Type UUID
      for (int i = 2; i < COLUMN_NAMES.size(); i++) {
        traceBuilder.append(COLUMN_NAMES.get(i).equals(name.getDescription()) ? ","
            + metricValue : ",");
      }
      TRACE_LOGGER.info(traceBuilder.toString());
    }
  }

  /**
   * Picks the plain or Salesforce key template and fills its four slots with the outcome and one
   * named value.
   */
  private void logRecordSyncProductMetric(
      boolean success,
      RecordSourceType recordSourceType,
      RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext,
      String metricName,
      long metric
  ) {
    productMetricsRecorder.recordProductMetricsDataWithMetric(
        String.format(
            getProductMetricKey(replicaLoadContext),
            sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext),
            success ? "success" : "fail",
            metricName
        ),
        metric
    );
  }

  /**
   * Puts a `FailedRecordDataSyncMetricDetails`, formatted through its `toString`, into the
   * metric-name slot and records the key with no value. A schema mismatch exception then also gets
   * its per-code breakdown; `instanceof` is false for null, so a null exception only gets the
   * first record.
   */
  private void logFailedRecordSyncProductMetric(
      RecordSourceType recordSourceType,
      RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext,
      RecordDataSyncException exception
  ) {
    productMetricsRecorder.recordProductMetric(
        String.format(
            getProductMetricKey(replicaLoadContext),
            sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext),
            "fail",
            new FailedRecordDataSyncMetricDetails(exception)
        )
    );

    if (exception instanceof SourceSchemaMismatchException) {
      logSchemaMismatchErrors(
          recordSourceType,
          recordSourceSubType,
          replicaLoadContext,
          (SourceSchemaMismatchException) exception
      );
    }
  }

  /**
   * Tolerates a null exception and counts only the binge post-processing error code, grouped by
   * sync scenario.
   */
  private void logFailedRecordSyncWithBingePrometheusMetric(
      ReplicaLoadContext replicaLoadContext,
      RecordDataSyncException exception
  ) {
    if (exception != null && RECORD_DATA_SYNC_BINGE_POST_PROCESSING_ERROR.equals(exception.getErrorCode())) {
      counterLogger.logErrorsLoadingRecordsWithBinge(syncScenario(replicaLoadContext));
    }
  }

  /**
   * Unlike `timeSyncAndLogMetrics`, records no total source rows or filter percentage, only
   * duration and row count.
   */
  public void logRecordUpdateSuccess(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType, ReplicaLoadContext replicaLoadContext, long rowCount, long updateDurationMillis) {
    logRecordSyncProductMetric(true, recordSourceType, recordSourceSubType, replicaLoadContext, "duration", updateDurationMillis);
    logRecordSyncProductMetric(true, recordSourceType, recordSourceSubType, replicaLoadContext, FILTERED_ROW_COUNT_PRODUCT_METRIC, rowCount);

  }

  /**
   * Records the failure details, then duration and row count under "fail", then the binge counter
   * when that error code applies.
   */
  public void logRecordUpdateFailure(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType, ReplicaLoadContext replicaLoadContext, RecordDataSyncException errorReason, long rowCount, long updateDurationMillis) {
    logFailedRecordSyncProductMetric(recordSourceType, recordSourceSubType, replicaLoadContext, errorReason);
    logRecordSyncProductMetric(false, recordSourceType, recordSourceSubType, replicaLoadContext, "duration", updateDurationMillis);
    logRecordSyncProductMetric(false, recordSourceType, recordSourceSubType, replicaLoadContext, FILTERED_ROW_COUNT_PRODUCT_METRIC, rowCount);
    logFailedRecordSyncWithBingePrometheusMetric(replicaLoadContext, errorReason);
  }

  public RecordReplicaLoadTimeLogger getTimerLogger() {
    return timerLogger;
  }

  public RecordReplicaLoadCountLogger getCounterLogger() {
    return counterLogger;
  }

  public RecordReplicaLoadObserveLogger getObserveLogger() {
    return observeLogger;
  }


  /**
   * Builds the log header from the same `COLUMN_NAMES` that `logTrace` walks, with numeric
   * timestamps, so header and rows stay aligned.
   */
  public static class TraceLayout extends CsvHeaderLayout {
    public TraceLayout() {
      super(COLUMN_NAMES, CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
    }
  }

  /**
   * For source writes, appends the write origin after "_" and the metrics scenario context after
   * "."; each part is omitted when null. So a write with origin O and context C gives the cause
   * text + "_O.C". Every other cause yields its cause text alone.
   */
  private static String syncScenario(ReplicaLoadContext replicaLoadContext) {
    if (replicaLoadContext.getReplicaLoadCause() == ReplicaLoadCause.SOURCE_WRITE) {

      return ReplicaLoadCause.SOURCE_WRITE.getCauseText() +
          formatReplicaLoadContextField(replicaLoadContext.getSourceWriteOrigin(), "_") +
          formatReplicaLoadContextField(replicaLoadContext.getMetricsSyncScenarioContext(), ".");
    }

    return replicaLoadContext.getReplicaLoadCause().getCauseText();
  }

  private static <T> String formatReplicaLoadContextField(T replicaLoadContextField, String delimiter) {
    // A null field yields an empty string; otherwise its `toString` value is prefixed with the
    // delimiter.
    return Optional.ofNullable(replicaLoadContextField)
        .map(sourceOrigin -> delimiter + sourceOrigin)
        .orElse("");
  }

  /**
   * Only the `CONNECTED_SYSTEM_SALESFORCE` write origin switches to the Salesforce template; every
   * other origin, including null, uses the plain one.
   */
  private static String getProductMetricKey(ReplicaLoadContext replicaLoadContext) {
    return replicaLoadContext.getSourceWriteOrigin() == ReplicaSourceWriteOrigin.CONNECTED_SYSTEM_SALESFORCE
        ? SALESFORCE_SYNC_UPDATE_PRODUCT_METRIC_KEY
        : PRODUCT_METRIC_KEY;
  }
}
