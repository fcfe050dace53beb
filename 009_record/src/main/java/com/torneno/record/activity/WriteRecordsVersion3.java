/*
 * Writes a batch of records in a fixed order of steps: cast and validate the input value, let
 * subclasses prepare the maps, build and validate the mutations, then send the upserts to the
 * write service with metrics counted beforehand. If the first write throws a data-integrity or
 * trigger-reordering exception, the upserts are reordered and written once more. If that second
 * attempt fails, the original exception goes back to the outer catch and becomes a failure result.
 * A successful write ends with an output traversal of the input maps. Every path returns a list
 * holding one WriteResult.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.data.error.RecordSourceException;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.data.persist.error.TriggerReorderingException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.RecordUpdateServiceResult;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.error.RecordMutationDataIntegrityViolationException;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.service.mutate.MutableMetrics;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.service.mutate.RecordWriteInputTraversal;
import com.torneno.record.service.mutate.RecordWriteOutputTraversal;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.record.service.mutate.RecordWriteUpsertReorderer;
import com.torneno.record.service.mutate.TraversalInputResult;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class WriteRecordsVersion3 extends WriteRecordsVersionSpecificBehaviorBase {

  /**
   * Turns the input maps into data upserts and the record types they use; any validation failure
   * is reported as an exception.
   */
  private final RecordWriteInputTraversal recordWriteInputTraversal;

  public WriteRecordsVersion3(RecordWriteService recordWriteService, RecordWriteInputTraversal recordWriteInputTraversal,
      RecordWriteMetricsLogger recordWriteMetricsLogger) {
    super(recordWriteService, recordWriteMetricsLogger);
    this.recordWriteInputTraversal = recordWriteInputTraversal;
  }

  /**
   * Validation and mutation failures return a failure result without calling the write service;
   * source exceptions that reach this method are logged and also turned into a failure result.
   */
  public List<WriteResult> writeRecords(Value<?> recordsValue, RecordWriteContext recordWriteContext,
      RecordMutationActivityValidator recordMutationActivityValidator, ReplicatedRecordTypeLookup recordTypeLookup,
      SourceTableUrnParser sourceTableUrnParser, Session session) {

    // Step 1- validate recordMap inputs, and if valid, continue writing records.
    // STEP1_BEGIN
    RecordMutationInputValidationResult validationResult = validateRecordMapInputs(recordsValue);
    // Read before the validity check; when casting failed, this list is null.
    List<RecordMap> inputRecordMaps = validationResult.getRecordMaps();
    if (!validationResult.isValid()) {
      return Collections.singletonList(WriteResult.buildFailureResult(new WriteResult.Error(validationResult.getValidationError())));
    }
    // STEP1_END

    // Step 2- prepare RecordMap inputs
    // STEP2_BEGIN
    inputRecordMaps = prepareRecordMapInputs(recordWriteContext, inputRecordMaps, recordTypeLookup);
    // STEP2_END

    // Step 3- Generate and validate mutations
    // STEP3_BEGIN
    TraversalInputResult traversalInputResult;
    try {
      traversalInputResult = recordWriteInputTraversal.createAndValidateMutations(inputRecordMaps);
    } catch (RecordMutationValidationException e) {
      return Collections.singletonList(WriteResult.buildFailureResult(new WriteResult.Error(e)));
    }
    // STEP3_END

    // Step 4- Generate objects needed for the write request
    // STEP4_BEGIN
    RecordWriteRequest writeRequest = new RecordWriteRequest(traversalInputResult, sourceTableUrnParser, recordWriteContext, inputRecordMaps);
    // STEP4_END

    // Step 5- aggregate metrics before writing
    // STEP5_BEGIN
    MutableMetrics metrics = setInitialMetrics(writeRequest);
    // STEP5_END

    // Attempt to write records via the write service layer.
    try {
      // Includes the rethrown original exception when the reordered retry fails.
      return writeRecords(writeRequest, metrics);
    } catch (RecordSourceException exception) {
      logFailureMetric(recordWriteContext, exception, metrics);
      // Unlike the validation failures, this failure result also carries the input maps.
      return Collections.singletonList(WriteResult.buildFailureResult(Collections.singletonList(new WriteResult.Error(exception)), inputRecordMaps));
    }
  }

  /**
   * Hook for subclasses, run after validation and before mutations are built; here the maps pass
   * through unchanged.
   */
  List<RecordMap> prepareRecordMapInputs(RecordWriteContext recordWriteContext, List<RecordMap> baseRecordMaps,
      ReplicatedRecordTypeLookup recordTypeLookup) {
    // Do nothing- override to add behavior;
    return baseRecordMaps;
  }

  RecordMutationInputValidationResult validateRecordMapInputs(Value<?> recordsValue) {
    // Stays null if the cast throws, so the error result carries no maps.
    List<RecordMap> recordMaps = null;
    try {
      recordMaps = RecordMapCastingUtils.castToRecordMapForWrite(recordsValue);
      return RecordMutationInputValidationResult.successResult(recordMaps);
    } catch (RecordMutationValidationException e) {
      return RecordMutationInputValidationResult.errorResult(recordMaps, e);
    }
  }

  /**
   * Passed to the output traversal; subclasses may return true to fill in every field of the
   * output maps.
   */
  boolean shouldFillInAllFieldsInOutputRecordMaps() {
    return false;
  }

  private List<WriteResult> writeRecords(RecordWriteRequest writeRequest, MutableMetrics metrics) {
    Optional<RecordUpdateServiceResult> syncResult;
    try {
      // The second argument is always an empty list here, in both this call and the retry.
      syncResult = getRecordWriteService().writeRecords(writeRequest.getRecordDataUpserts(), List.of(), writeRequest.getRecordTypesByUuid(), writeRequest.recordWriteContext,
          metrics);
    } catch (RecordMutationDataIntegrityViolationException | TriggerReorderingException e) {
      // Only these two exception types lead to a retry; any other RecordSourceException goes
      // straight to the caller's catch.
      WRITES_LOG.warn("A retriable exception occurred while writing to the source, reordering upserts and retrying the write.", e);
      logReorderProductMetric(writeRequest.recordWriteContext, e);
      return reorderInitialUpsertsAndWriteRecords(writeRequest, metrics, e);
    }

    // An empty Optional means no result to inspect, so a success result is built without logging
    // success metrics.
    return syncResult
        .map(result -> buildWriteResultAndLogMetrics(writeRequest, result, metrics))
        .orElseGet(() -> buildWriteResult(writeRequest, metrics));
  }

  private void logReorderProductMetric(RecordWriteContext recordWriteContext, RecordSourceException e) {
    // Nothing is logged when the exception names no record source; a missing source type name is
    // logged as "unknown".
    e.getRecordSource().ifPresent(recordSource -> recordWriteMetricsLogger.logReorder(
        recordWriteContext,
        recordSource.getSourceType(),
        recordSource.getSourceSubType(),
        e.getSourceTypeName().orElse("unknown"),
        e
    ));
  }

  /**
   * Reorders the upserts and retries the write after a retriable exception.
   * If the retry fails, the original exception is rethrown.
   */
  private List<WriteResult> reorderInitialUpsertsAndWriteRecords(RecordWriteRequest writeRequest, MutableMetrics metrics, RecordSourceException e) {
    // The retry writes the same upserts in a new order, with the same record types, context and
    // metrics object.
    RecordWriteUpsertReorderer recordWriteUpsertReorderer = new RecordWriteUpsertReorderer(writeRequest.sourceTableUrnParser);
    List<RecordDataUpsert> reorderedUpserts = recordWriteUpsertReorderer.reorderUpserts(writeRequest.getRecordDataUpserts(), writeRequest.getRecordTypesByUuid());

    Optional<RecordUpdateServiceResult> syncResult;
    try {
      syncResult = getRecordWriteService().writeRecords(reorderedUpserts, List.of(), writeRequest.getRecordTypesByUuid(), writeRequest.recordWriteContext, metrics);
    } catch (RuntimeException exception) {
      WRITES_LOG.debug("An exception occurred while writing to the source after reordering.", exception);
      throw e;
    }

    // Same handling of the service result as after the first write attempt.
    return syncResult.map(result -> buildWriteResultAndLogMetrics(writeRequest, result, metrics)).orElseGet(() -> buildWriteResult(writeRequest, metrics));
  }

  // Logs sync write result metrics and returns the correct write result.
  private List<WriteResult> buildWriteResultAndLogMetrics(RecordWriteRequest writeRequest, RecordUpdateServiceResult syncResult, MutableMetrics metrics) {
    String databaseSourceName = syncResult.getSourceTypeName();
    ReadOnlyRecordSource recordTypeSource = syncResult.getRecordSource();
    // Errors reported inside the result, not thrown, become a failure result holding every sync
    // error plus the input maps; the failure log takes only the first exception and the deadlock
    // count.
    if (syncResult.anyErrors()) {
      recordWriteMetricsLogger.logFailure(writeRequest.recordWriteContext, recordTypeSource.getSourceType(), recordTypeSource.getSourceSubType(), databaseSourceName, syncResult.getFirstException(), metrics.getDeadlockCount());
      List<WriteResult.Error> syncErrors = extractSyncFailures(syncResult);
      return Collections.singletonList(WriteResult.buildFailureResult(syncErrors, writeRequest.inputRecordMaps));
    } else {
      recordWriteMetricsLogger.logSuccess(writeRequest.recordWriteContext, recordTypeSource.getSourceType(), recordTypeSource.getSourceSubType(), databaseSourceName, metrics);
      return buildWriteResult(writeRequest, metrics);
    }
  }

  // Builds success WriteResult
  private List<WriteResult> buildWriteResult(RecordWriteRequest writeRequest, MutableMetrics metrics) {
    RecordWriteOutputTraversal recordWriteOutputTraversal = new RecordWriteOutputTraversal(writeRequest.traversalInputResult);
    // Output maps are built from the input maps and the traversal result of step 3, not from the
    // data returned by the service.
    List<RecordMap> outputRecordMaps = recordWriteOutputTraversal.traverseRecordMaps(writeRequest.inputRecordMaps, shouldFillInAllFieldsInOutputRecordMaps());
    return Collections.singletonList(WriteResult.buildSuccessResultForWriteActivity(outputRecordMaps, metrics.getDeleteRowCount()));
  }

  // Sets mutable metrics to the initial values for number of insert and update rows, and the number of record types that are written.
  private MutableMetrics setInitialMetrics(RecordWriteRequest writeRequest) {
    // Counts are taken before the write, so the insert-and-update count is the number of upserts
    // sent, including any that later fail.
    MutableMetrics metrics = new MutableMetrics();
    metrics.setInsertAndUpdateRowCount(writeRequest.getRecordDataUpserts().size());
    metrics.setRecordTypeCount(writeRequest.getRecordTypesByUuid().size());
    metrics.setIsWritingMultipleBaseRecordTypes(writeRequest.inputContainsMultipleBaseRecordTypes());
    return metrics;
  }

  /**
   * Bundles everything one write needs so that the first attempt, the retry and result building
   * all read the same inputs.
   */
  private record RecordWriteRequest(TraversalInputResult traversalInputResult,
                                    SourceTableUrnParser sourceTableUrnParser,
                                    RecordWriteContext recordWriteContext,
                                    List<RecordMap> inputRecordMaps) {

    Map<String, SupportsReadOnlyReplicatedRecordType> getRecordTypesByUuid() {
      return traversalInputResult.getRecordTypeUuidToRecordType();
    }

    List<RecordDataUpsert> getRecordDataUpserts() {
      return traversalInputResult.getDataUpserts();
    }

    boolean inputContainsMultipleBaseRecordTypes() {
      // Compares every later map's record type UUID with the first one's: for UUIDs [a, a, b] the
      // third map differs and the result is true, while [a, a] gives false. It reads the first
      // element directly, so the list must not be empty.
      String firstRecordTypeUuid = inputRecordMaps.get(0).getRecordTypeUuid();
      return inputRecordMaps.stream().skip(1).anyMatch(recordMap -> !firstRecordTypeUuid.equals(recordMap.getRecordTypeUuid()));
    }
  }
}
