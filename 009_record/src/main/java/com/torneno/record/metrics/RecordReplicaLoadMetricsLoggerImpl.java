/*
 * Records metrics for replica loads (data syncs) through three channels. Injected
 * Prometheus-backed loggers time and count the work. One CSV-style trace line per measured value
 * goes to a log4j logger whose columns come from COLUMN_NAMES. Dotted product-metric keys are sent
 * to the ProductMetricsRecorder; they are built from the source type text, a sync scenario derived
 * from the ReplicaLoadContext, a success/fail segment and a metric name. Failed loads also get a
 * failure-detail metric, per-code schema mismatch counts when the exception is a
 * SourceSchemaMismatchException, and a binge error counter. The only shared state is the final
 * injected collaborators and the static key formats and column list.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.ProductMetricsKeyHelper.sourceTypeProductMetricText;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.TOTAL_CELLS_FETCHED;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.TOTAL_CELLS_LOADED;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.TOTAL_ROWS_FETCHED;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.TOTAL_ROWS_LOADED;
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
import com.torneno.record.sources.ReadOnlyRecordSource;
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

public final class RecordReplicaLoadMetricsLoggerImpl implements RecordReplicaLoadMetricsLogger {
  private static final Logger TRACE_LOGGER = Logger.getLogger(RecordReplicaLoadMetricsLoggerImpl.class);
  /**
   * Shared by TraceLayout (the header) and logTrace (the row slots). logTrace skips the first two
   * entries and writes one comma-separated slot for each remaining entry, so reordering or
   * inserting entries moves every later trace column. A metric whose description is not listed
   * here produces a row of empty slots.
   */
  private static final List<String> COLUMN_NAMES = Arrays.asList(
      "Timestamp",
      "Record Type UUID",
      RecordReplicaLoadMetricsName.READ_SOURCE_DATA_PAGE.getDescription(),
      RecordReplicaLoadMetricsName.SOURCE_FILTER_EVALUATION_DURATION.getDescription(),
      RecordReplicaLoadMetricsName.WRITE_ADS_DATA_BATCH.getDescription(),
      RecordReplicaLoadMetricsName.REPLICA_LOAD_DURATION.getDescription(),
      RecordReplicaLoadMetricsName.BATCH_LOADING_PHASE_DURATION.getDescription(),
      RecordReplicaLoadMetricsName.QUEUE_PROCESSING_DURATION.getDescription(),
      RecordReplicaLoadMetricsName.TOTAL_DURATION.getDescription(),
      RecordReplicaLoadMetricsName.TOTAL_ROWS_LOADED.getDescription(),
      RecordReplicaLoadMetricsName.TOTAL_CELLS_LOADED.getDescription(),
      RecordReplicaLoadMetricsName.TOTAL_ROWS_FETCHED.getDescription(),
      RecordReplicaLoadMetricsName.TOTAL_CELLS_FETCHED.getDescription(),
      RecordReplicaLoadMetricsName.REPLICA_LOAD_RETRIED_COUNT.getDescription(),
      RecordReplicaLoadMetricsName.REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT.getDescription(),
      RecordReplicaLoadMetricsName.REPLICA_LOAD_ABORTED_COUNT.getDescription(),
      RecordReplicaLoadMetricsName.REPLICA_LOAD_FAILED_COUNT.getDescription(),
      RecordReplicaLoadMetricsName.QUEUE_PKS_PROCESSED.getDescription());

  //Product Metrics Keys
  private static final String PRODUCT_METRIC_KEY = "record.sync.%s.%s.%s.%s";
  /**
   * Two placeholders: the source type text and the sync scenario.
   */
  private static final String SKIPPED_SYNC_PRODUCT_METRIC_KEY = "record.sync.%s.%s.skipFailedSync";
  /**
   * Chosen by getProductMetricKey for Salesforce-originated source writes. It takes the same four
   * arguments as PRODUCT_METRIC_KEY, so both formats can be filled with one argument list; the
   * brackets are literal key text.
   */
  private static final String SALESFORCE_SYNC_UPDATE_PRODUCT_METRIC_KEY = "integration.execution.[plugin.[Salesforce].[Salesforce].RYOW].sync.%s.%s.%s.%s";
  /**
   * Filled with the source type text, the sync scenario and a mismatch type from
   * SCHEMA_MISMATCH_TYPES.
   */
  private static final String SCHEMA_MISMATCH_PRODUCT_METRIC_KEY = "record.schemaMismatchError.%s.%s.%s";
  /**
   * Filled with the source type text, the sync scenario, "read" or "write", and one of "success",
   * "syncFailure" or "batchFailure".
   */
  private static final String BATCH_RETRY_PRODUCT_METRIC_KEY = "record.sync.%s.%s.batchRetry.%s.%s";
  /**
   * The second segment is the load cause text itself, not syncScenario, and the third is the
   * cancellation status.
   */
  private static final String CANCELED_SYNC_PRODUCT_METRIC_KEY = "record.sync.%s.%s.%s";
  /**
   * The last segment is the invalid-value category key.
   */
  private static final String ADS_INVALID_VALUE_PRODUCT_METRIC_KEY = "record.invalidValue.%s.%s.%s";
  /**
   * Filled with the sync scenario, "success" or "fail", and "entities" or "rows".
   */
  private static final String RECORD_UPDATES_VIA_BATCHES_METRIC_KEY = "record.sync.database.%s.%s.exceedsMaxRowUpdatesPerTx.%s";
  /**
   * The only placeholder is the caller-supplied reservation source.
   */
  private static final String FAILED_RESERVATION_CLAIM_PRODUCT_METRIC_KEY = "record.sync.records.reservations.%s.NoADSReservationObtained";

  /**
   * Several codes share one reason text: both expression error codes give SourceExpressionError,
   * and the data-sync and mutation schema mismatch codes both give SourceSchemaMismatch. Guava's
   * ImmutableMap builder rejects duplicate keys when build() runs, so listing a code twice fails
   * class initialization.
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
      .put(RECORD_DATA_SYNC_STRING_COLUMN_SIZE_EXCEEDED_EXCEPTION, "StringColumnMaxSizeExceededException")
      .put(RECORD_DATA_SYNC_STRING_COLUMN_SIZE_EXCEEDED_NO_FIELD_EXCEPTION, "StringColumnMaxSizeExceededNoFieldException")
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
      .put(RECORD_DATA_SYNC_ACTIVE_SYNC_CANCELED_EXCEPTION, "SyncCanceled")
      .put(RECORD_DATA_SYNC_INVALID_SYNC_FILTER, "SyncFilterInvalid")
      .put(RECORD_DATA_SYNC_RELATED_RECORD_RELATIONSHIP_INVALID, "RelatedRecordSyncFilter_RelationshipInvalid")
      .put(RECORD_DATA_SYNC_RELATED_RECORD_SYNC_INVALID, "RelatedRecordSyncFilter_RelatedSyncUnavailable")
      .put(RECORD_DATA_SYNC_RELATED_RECORD_SYNC_FIELD_INVALID, "RelatedRecordSyncFilter_RelatedFieldUnavailable")
      .put(RECORD_DATA_SYNC_RESERVATION_CLAIM_FAILED, "NoADSReservationObtained")
      .put(RECORD_DATA_SYNC_INVALID_DATETIME, "InvalidDateTimeField_IncrementalSync")
      .put(RECORD_DATA_SYNC_BRANCH_TIMEOUT_INCR_SYNC, "AdsBranchTimeout_IncrementalSync")
      .put(RECORD_DATA_SYNC_NO_EXISTING_FULL_SYNC, "NoValidFullSync_IncrementalSync")
      .put(RECORD_DATA_SYNC_NO_INC_SYNC_EXPRESSION, "NoIncrementalSyncExpression")
      .put(RECORD_DATA_SYNC_TO_MANY_RRSF_RECORDS, "ExceedsRelationshipBasedSyncFilterRowLimit")
      .build();

  /**
   * Read by logSchemaMismatchErrors to name the last key segment; any detailed error code not
   * listed here is reported as UNKNOWN_ERROR.
   */
  @VisibleForTesting
  static final Map<ErrorCode, String> SCHEMA_MISMATCH_TYPES = ImmutableMap.<ErrorCode, String>builder()
      .put(RECORD_DATA_SYNC_SOURCE_COLUMN_NOT_FOUND, "SourceColumnNotFound")
      .put(RECORD_DATA_SYNC_SOURCE_COLUMN_TYPE_MISMATCH, "SourceColumnTypeMismatch")
      .put(RECORD_DATA_SYNC_SOURCE_PRIMARY_KEY_MISMATCH, "SourcePrimaryKeyMismatch")
      .put(RECORD_DATA_SYNC_SOURCE_UNIQUE_CONSTRAINT_MISMATCH, "SourceUniqueConstraintMismatch")
      .build();
  static final String UNKNOWN_ERROR = "UnknownError";

  //Sync Metric Keys
  private static final String DURATION_PRODUCT_METRIC = "duration";
  /**
   * These names fill the last placeholder of PRODUCT_METRIC_KEY or the Salesforce key, after the
   * success/fail segment.
   */
  private static final String FILTERED_ROW_COUNT_PRODUCT_METRIC = "rowCount";
  private static final String UNFILTERED_ROW_COUNT_PRODUCT_METRIC = "totalSourceRowCount";
  /**
   * A whole-number percentage of source rows that passed the filter, computed in
   * timeSyncAndLogMetrics.
   */
  private static final String FILTERED_ROW_COUNT_PERCENTAGE_PRODUCT_METRIC = "filterPercentage";
  private static final String TOTAL_SYNCED_ROW_COUNT = "recordTypeRowCount";
  /**
   * Recorded once when a sync used rolling sync.
   */
  private static final String TRIGGERED_ROLLING_SYNC = "syncLatestDataTriggered";
  /**
   * The two approaching-limit names are recorded only when rolling sync was not used and usage is
   * above 90% of the row limit. Which one is used depends on whether rolling sync is enabled for
   * the record type.
   */
  private static final String APPROACHING_LIMIT_ROLLING_SYNC_ENABLED = "approachingLimit.syncLatestDataEnabled";
  private static final String APPROACHING_LIMIT_ROLLING_SYNC_DISABLED = "approachingLimit.syncLatestDataDisabled";


  /**
   * These collaborators are set once and returned unchanged by the getters. timerLogger supplies
   * the histogram timers, and counterLogger the fetched/loaded dimension counters and the binge
   * error counter.
   */
  private final RecordReplicaLoadTimeLogger timerLogger;
  private final RecordReplicaLoadCountLogger counterLogger;
  private final RecordReplicaLoadObserveLogger observeLogger;
  private final ProductMetricsRecorder productMetricsRecorder;
  private final SafeTracer tracer;

  public RecordReplicaLoadMetricsLoggerImpl(
      RecordReplicaLoadTimeLogger timerLogger,
      RecordReplicaLoadCountLogger counterLogger,
      RecordReplicaLoadObserveLogger observeLogger,
      ProductMetricsRecorder productMetricsRecorder,
      SafeTracer tracer) {
    this.timerLogger = timerLogger;
    this.counterLogger = counterLogger;
    this.observeLogger = observeLogger;
    this.productMetricsRecorder = productMetricsRecorder;
    this.tracer = tracer;
  }

  /**
   * The timer starts before the callable, and the callable runs inside a tracer span named by the
   * metric's Prometheus name. Checked exceptions are wrapped in RuntimeException and runtime ones
   * are rethrown unchanged. The finally block records the duration and writes the trace line even
   * when the callable throws.
   */
  @Override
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
      // observeDuration records into the histogram and returns the elapsed seconds, which become
      // the trace value.
      logTrace(name, recordTypeUuid, timer.observeDuration());
    }
    return value;
  }

  /**
   * Same timing and trace as the Callable overload, but without a tracer span or exception
   * wrapping.
   */
  public void time(RecordReplicaLoadMetricsName name, String recordTypeUuid, Runnable timeable) {
    Histogram.Timer timer = timerLogger.startTimer(name);
    try {
      timeable.run();
    } finally {
      logTrace(name, recordTypeUuid, timer.observeDuration());
    }
  }

  /**
   * Times the sync like time(), then in the finally block turns the result into product metrics.
   * The duration in milliseconds is always recorded; the filtered, unfiltered, percentage and
   * synced row counts carry real values only on success and 0 on failure. All five use success or
   * fail as the key segment.
   */
  @Override
  public ReplicaLoadResult timeSyncAndLogMetrics(RecordReplicaLoadMetricsName name, String recordTypeUuid,
      RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType, ReplicaLoadContext replicaLoadContext,
      Callable<ReplicaLoadResult> timeable) {
    Histogram.Timer timer = timerLogger.startTimer(name);
    // Starts as null so the finally block can tell whether the callable returned; if it threw,
    // only the histogram and trace are recorded and the exception propagates.
    ReplicaLoadResult replicaLoadResult = null;

    try {
      replicaLoadResult = timeable.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      double durationSec = timer.observeDuration();
      logTrace(name, recordTypeUuid, durationSec);

      // Aborted results and thrown exceptions produce no product metrics.
      if(replicaLoadResult != null && !replicaLoadResult.wasAborted()){
        // Seconds become whole milliseconds by truncation, e.g. 2.5007 s becomes 2500.
        logRecordSyncProductMetric(replicaLoadResult.wasSuccessful(), recordSourceType, recordSourceSubType, replicaLoadContext,
            DURATION_PRODUCT_METRIC, (long)(durationSec * 1000));
        logRecordSyncProductMetric(replicaLoadResult.wasSuccessful(), recordSourceType, recordSourceSubType, replicaLoadContext,
            FILTERED_ROW_COUNT_PRODUCT_METRIC, replicaLoadResult.wasSuccessful() ?
            replicaLoadResult.getRowsSynced() : 0);
        logRecordSyncProductMetric(replicaLoadResult.wasSuccessful(), recordSourceType, recordSourceSubType, replicaLoadContext,
            UNFILTERED_ROW_COUNT_PRODUCT_METRIC, replicaLoadResult.wasSuccessful() ?
            replicaLoadResult.getTotalSourceRows() : 0);
        // The division is done in double, e.g. 450 of 600 rows gives 0.75 and rounds to 75. With 0
        // total source rows, 0/0 is NaN and Math.round gives 0, while a positive count over 0 is
        // Infinity and rounds to Long.MAX_VALUE.
        logRecordSyncProductMetric(replicaLoadResult.wasSuccessful(), recordSourceType, recordSourceSubType, replicaLoadContext,
            FILTERED_ROW_COUNT_PERCENTAGE_PRODUCT_METRIC, replicaLoadResult.wasSuccessful() ?
            Math.round((replicaLoadResult.getRowsSynced().doubleValue() / replicaLoadResult.getTotalSourceRows().doubleValue()) * 100) : 0);
        logRecordSyncProductMetric(replicaLoadResult.wasSuccessful(), recordSourceType, recordSourceSubType, replicaLoadContext,
            TOTAL_SYNCED_ROW_COUNT, replicaLoadResult.wasSuccessful() ?
            replicaLoadResult.getTotalSyncedRows() : 0);

        // A failed result also gets the failure-detail metric, any schema mismatch counts and the
        // binge counter, all using the result's exception.
        if (!replicaLoadResult.wasSuccessful()) {
          logFailedRecordSyncProductMetric(recordSourceType, recordSourceSubType, replicaLoadContext,
              replicaLoadResult.getException());
          logFailedRecordSyncWithBingePrometheusMetric(replicaLoadContext, replicaLoadResult.getException());
        }
      }
    }

    return replicaLoadResult;
  }

  /**
   * Usage is rows synced over the configured maximum. For example, 950 of 1000 is 0.95 and counts
   * as approaching the limit, while exactly 900 of 1000 (0.9) does not, because the lower bound is
   * strict. 1001 of 1000 also does not, being over 1.0. Rolling sync use takes priority, so when
   * usedRollingSync is true no approaching-limit metric is recorded. A maximum of 0 gives Infinity
   * or NaN, which falls outside the range.
   */
  public void logSyncLimitMetrics(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReplicaLoadContext replicaLoadContext, int numRowsSynced, SyncConfig syncConfig, boolean usedRollingSync) {
    final RecordSourceType recordSourceType = recordTypeDefinition.getSourceConfiguration().getSourceType();
    final RecordSourceSubType recordSourceSubType = recordTypeDefinition.getSourceConfiguration().getSourceSubType();

    final boolean rollingSyncEnabled = replicaLoadContext.isRollingSyncEnabledForRecord(recordTypeDefinition);
    final double percentRowsUsed = numRowsSynced / (double) syncConfig.getMaxNumberOfRecords();

    final boolean approachingSyncLimit = percentRowsUsed > 0.9 && percentRowsUsed <= 1.0;


    if (usedRollingSync) {
      logRecordSyncProductMetric(true, recordSourceType, recordSourceSubType, replicaLoadContext,
          TRIGGERED_ROLLING_SYNC, 1);
    } else if (approachingSyncLimit) {
      final String approachingLimitKey = rollingSyncEnabled ? APPROACHING_LIMIT_ROLLING_SYNC_ENABLED : APPROACHING_LIMIT_ROLLING_SYNC_DISABLED;
      logRecordSyncProductMetric(true, recordSourceType, recordSourceSubType, replicaLoadContext, approachingLimitKey, 1);
    }
  }

  /**
   * Records a count of 1 under the caller's metric name, always with the success segment.
   */
  public void logRelatedRecordSyncFilterMetrics(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReplicaLoadContext replicaLoadContext, String metricKey) {
    RecordSourceType recordSourceType = recordTypeDefinition.getSourceConfiguration().getSourceType();
    RecordSourceSubType recordSourceSubType = recordTypeDefinition.getSourceConfiguration().getSourceSubType();

    logRecordSyncProductMetric(true, recordSourceType, recordSourceSubType, replicaLoadContext, metricKey, 1);
  }

  /**
   * retrySuccess wins over syncFailure. A failed retry is labeled "syncFailure" if it failed the
   * whole sync and "batchFailure" otherwise; for example, a failed read retry without sync failure
   * ends in "read.batchFailure".
   */
  public void logBatchRetry(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, boolean forRead, boolean retrySuccess, boolean syncFailure) {
    productMetricsRecorder.recordProductMetric(String.format(BATCH_RETRY_PRODUCT_METRIC_KEY,
        sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
        syncScenario(replicaLoadContext),
        forRead ? "read" : "write",
        retrySuccess ? "success" : syncFailure ? "syncFailure" : "batchFailure"));
  }

  /**
   * Groups the detailed errors by code and records one metric per distinct code, carrying its
   * count. For example, three column-not-found errors and one type mismatch give two recordings
   * with values 3 and 1. Distinct unmapped codes each map to UnknownError, so they give separate
   * recordings under the same key.
   */
  public void logSchemaMismatchErrors(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, SourceSchemaMismatchException exception) {
    Map<ErrorCode, Long> errorCodeCounts = exception.getDetailedErrors().stream()
        .map(HasDetailedErrors.DetailedError::getErrorCode)
        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    errorCodeCounts.forEach((errorCode, metric) -> productMetricsRecorder.recordProductMetricsDataWithMetric(
        String.format(SCHEMA_MISMATCH_PRODUCT_METRIC_KEY,
            sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext),
            SCHEMA_MISMATCH_TYPES.getOrDefault(errorCode, UNKNOWN_ERROR)),
        metric));
  }

  /**
   * Records a single occurrence under the skip-failed-sync key for this source and scenario.
   */
  @Override
  public void logFailedAndSkippedRecordSyncProductMetric(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType, ReplicaLoadContext replicaLoadContext) {
    productMetricsRecorder.recordProductMetric(String.format(SKIPPED_SYNC_PRODUCT_METRIC_KEY,
        sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
        syncScenario(replicaLoadContext)));
  }

  /**
   * Records one metric per category in the map, carrying that category's count; an empty map
   * records nothing.
   */
  @Override
  public void logInvalidAdsValues(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType, ReplicaLoadContext replicaLoadContext,
      Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts) {
    invalidValueMetricCounts.forEach((metricCategory, count) -> productMetricsRecorder.recordProductMetricsDataWithCount(
        String.format(ADS_INVALID_VALUE_PRODUCT_METRIC_KEY,
            sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext),
            metricCategory.getCategoryKey()),
        count));
  }

  /**
   * Makes two recordings with the same success/fail segment: the entity count under "entities",
   * then the row maximum under "rows".
   */
  public void logBatchUpdateOpportunity(ReplicaLoadContext replicaLoadContext, boolean updatesBatched, int numberOfEntities, int maxNumberOfRows) {
    String syncScenario = syncScenario(replicaLoadContext);
    String successOrFail = updatesBatched ? "success" : "fail";
    productMetricsRecorder.recordProductMetricsDataWithMetric(
        String.format(RECORD_UPDATES_VIA_BATCHES_METRIC_KEY,
            syncScenario, successOrFail, "entities"), numberOfEntities);

    productMetricsRecorder.recordProductMetricsDataWithMetric(
        String.format(RECORD_UPDATES_VIA_BATCHES_METRIC_KEY,
            syncScenario, successOrFail, "rows"), maxNumberOfRows);
  }

  /**
   * Updates the fetched counters for the load cause, then writes one trace line for rows and one
   * for cells.
   */
  public void logFetched(String recordTypeUuid, long rowsFetched, long cellsFetched, ReplicaLoadCause replicaLoadCause) {
    counterLogger.logFetchedRecordDataDimensions(rowsFetched, cellsFetched, replicaLoadCause);
    logTrace(TOTAL_ROWS_FETCHED, recordTypeUuid, rowsFetched);
    logTrace(TOTAL_CELLS_FETCHED, recordTypeUuid, cellsFetched);
  }

  public void logLoaded(String recordTypeUuid, long rowsLoaded, int columnsLoaded, ReplicaLoadCause replicaLoadCause) {
    // The multiplication is done in long because rowsLoaded is long, e.g. 200 rows × 12 columns
    // gives 2400 cells.
    long cellsLoaded = rowsLoaded * columnsLoaded;
    counterLogger.logLoadedRecordDataDimensions(rowsLoaded, cellsLoaded, replicaLoadCause);
    logTrace(TOTAL_ROWS_LOADED, recordTypeUuid, rowsLoaded);
    logTrace(TOTAL_CELLS_LOADED, recordTypeUuid, cellsLoaded);
  }

  /**
   * Records the update's duration and row count under the success segment, using the same metric
   * names as a full sync.
   */
  @Override
  public void logRecordUpdateSuccess(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, long rowCount, long updateDurationMillis) {
    logRecordSyncProductMetric(true, recordSourceType, recordSourceSubType,
        replicaLoadContext, DURATION_PRODUCT_METRIC, updateDurationMillis);
    logRecordSyncProductMetric(true, recordSourceType, recordSourceSubType,
        replicaLoadContext, FILTERED_ROW_COUNT_PRODUCT_METRIC, rowCount);
  }

  /**
   * Records the failure detail first, with schema mismatch counts if they apply, then duration and
   * row count under the fail segment, then the binge counter.
   */
  @Override
  public void logRecordUpdateFailure(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, RecordDataSyncException errorReason, long rowCount, long updateDurationMillis) {
    logFailedRecordSyncProductMetric(recordSourceType, recordSourceSubType, replicaLoadContext,
        errorReason);
    logRecordSyncProductMetric(false, recordSourceType, recordSourceSubType,
        replicaLoadContext, DURATION_PRODUCT_METRIC, updateDurationMillis);
    logRecordSyncProductMetric(false, recordSourceType, recordSourceSubType,
        replicaLoadContext, FILTERED_ROW_COUNT_PRODUCT_METRIC, rowCount);
    logFailedRecordSyncWithBingePrometheusMetric(replicaLoadContext, errorReason);
  }

  /**
   * The key uses the cause text directly, so source-write origin and scenario context suffixes
   * from syncScenario never appear here.
   */
  @Override
  public void logCanceledSyncProductMetric(ReadOnlyRecordSource sourceCfg, ReplicaLoadCause replicaLoadCause,
      SynCancellationStatus status) {
    RecordSourceType sourceType = sourceCfg.getSourceType();
    RecordSourceSubType sourceSubType = sourceCfg.getSourceSubType();
    productMetricsRecorder.recordProductMetric(
        String.format(CANCELED_SYNC_PRODUCT_METRIC_KEY, sourceTypeProductMetricText(sourceType, sourceSubType), replicaLoadCause.getCauseText(), status.toString()));
  }

  /**
   * Records a single occurrence per call under the reservation-claim failure key.
   */
  public void logFailedAdsReservation(String reservationSource) {
    productMetricsRecorder.recordProductMetric(String.format(FAILED_RESERVATION_CLAIM_PRODUCT_METRIC_KEY, reservationSource));
  }

  @Override
  public RecordReplicaLoadTimeLogger getTimerLogger() {
    return timerLogger;
  }

  @Override
  public RecordReplicaLoadCountLogger getCounterLogger() {
    return counterLogger;
  }

  @Override
  public RecordReplicaLoadObserveLogger getObserveLogger() {
    return observeLogger;
  }

  /**
   * The header comes from COLUMN_NAMES with numeric timestamps, so the slots written by logTrace
   * line up with it.
   */
  public static class TraceLayout extends CsvHeaderLayout {
    public TraceLayout() {
      super(COLUMN_NAMES, TimestampFormat.NUMERIC_TIMESTAMP);
    }
  }

  /**
   * Only source writes get suffixes, each added only when non-null. With cause text C, origin O
   * and scenario context X, the result is "C_O.X"; with no origin it is "C.X"; for any other cause
   * it is just that cause's text.
   */
  private static String syncScenario(ReplicaLoadContext replicaLoadContext) {
    if (replicaLoadContext.getReplicaLoadCause() == ReplicaLoadCause.SOURCE_WRITE) {
      return ReplicaLoadCause.SOURCE_WRITE.getCauseText() +
          formatReplicaLoadContextField(replicaLoadContext.getSourceWriteOrigin(), "_") +
          formatReplicaLoadContextField(replicaLoadContext.getMetricsSyncScenarioContext(), ".");
    }
    return replicaLoadContext.getReplicaLoadCause().getCauseText();
  }

  /**
   * Null yields an empty string; otherwise the delimiter is prefixed to the field's string form.
   */
  private static <T> String formatReplicaLoadContextField(T replicaLoadContextField, String delimiter) {
    return Optional.ofNullable(replicaLoadContextField)
        .map(field -> delimiter + field)
        .orElse("");
  }

  /**
   * The row is built only when INFO is enabled. It starts with the record type UUID, followed by
   * one comma per column from index 2 on, with the value placed only where the column matches the
   * metric's description. For REPLICA_LOAD_DURATION at index 5 with 1.5 s, the row is
   * "uuid,,,,1.5" followed by twelve more commas. Values are doubles, so a count of 200 prints as
   * "200.0".
   */
  private void logTrace(RecordReplicaLoadMetricsName name, String recordTypeUuid, double metricValue) {
    if (TRACE_LOGGER.isInfoEnabled()) {
      StringBuilder traceBuilder = new StringBuilder(recordTypeUuid);
      for (int i = 2; i < COLUMN_NAMES.size(); ++i) {
        traceBuilder.append(COLUMN_NAMES.get(i).equals(name.getDescription()) ? "," + metricValue : ",");
      }
      TRACE_LOGGER.info(traceBuilder.toString());
    }
  }

  /**
   * Builds keys such as record.sync.<source>.<scenario>.success.duration and records the value
   * with them.
   */
  private void logRecordSyncProductMetric(boolean success, RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType, ReplicaLoadContext replicaLoadContext,
      String metricName, long metric) {
    productMetricsRecorder.recordProductMetricsDataWithMetric(
        String.format(getProductMetricKey(replicaLoadContext), sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext), success ? "success" : "fail", metricName), metric);
  }

  /**
   * The last key segment is the failure-detail object, which String.format turns into text through
   * its toString.
   */
  private void logFailedRecordSyncProductMetric(RecordSourceType recordSourceType, RecordSourceSubType recordSourceSubType,
      ReplicaLoadContext replicaLoadContext, RecordDataSyncException exception) {
    productMetricsRecorder.recordProductMetric(
        String.format(getProductMetricKey(replicaLoadContext), sourceTypeProductMetricText(recordSourceType, recordSourceSubType),
            syncScenario(replicaLoadContext), "fail", new FailedRecordDataSyncMetricDetails(exception)));

    if(exception instanceof SourceSchemaMismatchException) {
      logSchemaMismatchErrors(recordSourceType, recordSourceSubType, replicaLoadContext, (SourceSchemaMismatchException) exception);
    }
  }

  /**
   * Salesforce-originated source writes use the integration key; every other origin, including
   * null, uses PRODUCT_METRIC_KEY.
   */
  private static String getProductMetricKey(ReplicaLoadContext replicaLoadContext) {
    return replicaLoadContext.getSourceWriteOrigin() == ReplicaSourceWriteOrigin.CONNECTED_SYSTEM_SALESFORCE ?
        SALESFORCE_SYNC_UPDATE_PRODUCT_METRIC_KEY : PRODUCT_METRIC_KEY;
  }

  /**
   * A null exception records nothing, and only the binge post-processing error code increments the
   * counter, labeled by the sync scenario.
   */
  private void logFailedRecordSyncWithBingePrometheusMetric(ReplicaLoadContext replicaLoadContext, RecordDataSyncException exception) {
    if (exception != null) {
      if (RECORD_DATA_SYNC_BINGE_POST_PROCESSING_ERROR.equals(exception.getErrorCode())) {
        counterLogger.logErrorsLoadingRecordsWithBinge(syncScenario(replicaLoadContext));
      }
    }
  }
}
