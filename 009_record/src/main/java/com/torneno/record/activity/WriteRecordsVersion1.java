/*
 * Validates a batch of record maps for a write, turns each into an upsert, sends the upserts to
 * the record write service and reports the outcome as a one-element list of write results. Each
 * input map is first tagged with a random "writeUuid" hidden attribute, and a LinkedHashMap keyed
 * by that tag lets the ids produced by the write be copied back onto the right map in input order.
 * When the service returns a result, success or failure metrics are logged, maps are swapped for
 * full rows from the result, and errors split the maps into failed and successful ones. A
 * RecordSourceException is logged and reported as a failure instead of propagating. The
 * package-private methods needsWriting, removeUnneededFields,
 * createRecordDataUpsertsFromRecordMaps and prepareRecordMapOutputs are the points a subclass
 * overrides to change what is written and returned.
 */
package com.torneno.record.activity;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.data.error.RecordSourceException;
import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordMutationAction;
import com.torneno.record.service.RecordUpdateServiceResult;
import com.torneno.record.service.RecordUpdateSuccess;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.mutate.ChangeTrackingHelper;
import com.torneno.record.service.mutate.MutableMetrics;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WriteRecordsVersion1 extends WriteRecordsVersionSpecificBehaviorBase {

  public WriteRecordsVersion1(RecordWriteService recordWriteService, RecordWriteMetricsLogger recordWriteMetricsLogger) {
    super(recordWriteService, recordWriteMetricsLogger);
  }

  @Override
  public List<WriteResult> writeRecords(Value<?> recordsValue, RecordWriteContext recordWriteContext, RecordMutationActivityValidator validator,
      ReplicatedRecordTypeLookup recordTypeLookup, SourceTableUrnParser sourceTableUrnParser, Session session) {
    RecordMutationInputValidationResult validationResult = validator.validateRecordMapInputs(recordsValue,
        RecordMutationAction.WRITE);
    List<RecordMap> inputRecordMaps = validationResult.getRecordMaps();
    // On invalid input nothing is written and the single result carries only the validation error.
    if (!validationResult.isValid())
      return singletonList(WriteResult.buildFailureResult(new WriteResult.Error(validationResult.getValidationError())));

    // Keyed by record type UUID; every later lookup uses recordMap.getRecordTypeUuid() as the key.
    Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid = createRecordTypeMap(inputRecordMaps, recordTypeLookup);

    // Tagging must come before the upserts are built, because
    // createRecordDataUpsertsFromRecordMaps keys the write map by this tag and
    // fillInRecordIdValues finds maps by the upsert's write id.
    List<RecordMap> inputRecordMapsWithWriteUuid = tagRecordMapsWithWriteUuid(inputRecordMaps);

    // Insertion order is kept so that values() later returns the written maps in input order.
    Map<Value, RecordMap> writeUuidToRecordMapForWrite = new LinkedHashMap<>(inputRecordMapsWithWriteUuid.size());
    List<RecordDataUpsert> recordDataUpserts = new ArrayList<>(inputRecordMapsWithWriteUuid.size());
    // This activity never deletes, so the delete row count reported below comes only from what the
    // write service records in the metrics.
    List<RecordDataDelete> recordDataDeletes = emptyList();
    createRecordDataUpsertsFromRecordMaps(inputRecordMapsWithWriteUuid, recordTypesByUuid, writeUuidToRecordMapForWrite, recordDataUpserts,
        sourceTableUrnParser, session);

    MutableMetrics metrics = new MutableMetrics();
    // Counts are set before the call so the service and the metrics logger both see them, e.g. 3
    // maps of 2 types give 3 rows and 2 types.
    metrics.setInsertAndUpdateRowCount(recordDataUpserts.size());
    metrics.setRecordTypeCount(recordTypesByUuid.size());
    try {
      Optional<RecordUpdateServiceResult> syncResultOptional = getRecordWriteService()
          .writeRecords(recordDataUpserts, recordDataDeletes, recordTypesByUuid, recordWriteContext, metrics);

      // Runs before the branch on the result, so both the logged path and the plain path return
      // maps that carry the generated ids.
      fillInRecordIdValues(recordDataUpserts, writeUuidToRecordMapForWrite);

      List<RecordMap> recordMapForWriteWithIds = new ArrayList<>(writeUuidToRecordMapForWrite.values());
      if (syncResultOptional.isPresent()) {
        return buildWriteResultAndLogMetrics(
            recordWriteContext, syncResultOptional, recordMapForWriteWithIds, inputRecordMapsWithWriteUuid, recordTypesByUuid,
            metrics);
      }
      // Without a service result, prepareRecordMapOutputs falls back to the maps with ids
      // unchanged.
      List<RecordMap> outputRecordMaps =
          prepareRecordMapOutputs(syncResultOptional, recordMapForWriteWithIds, inputRecordMapsWithWriteUuid, recordTypesByUuid);
      return singletonList(
          WriteResult.buildSuccessResultForWriteActivity(outputRecordMaps, metrics.getDeleteRowCount()));
    } catch (RecordSourceException e) {
      // Metrics are still logged on this failure path, and the delete count gathered before the
      // exception goes into the result.
      logFailureMetric(recordWriteContext, e, metrics);
      return singletonList(
          WriteResult.buildFailureResult(
              singletonList(new WriteResult.Error(e)), metrics.getDeleteRowCount()));
    }
  }

  /**
   * Called only when the service returned a result; logs success or failure for the source of that
   * result and builds the matching write result.
   */
  private List<WriteResult> buildWriteResultAndLogMetrics(RecordWriteContext recordWriteContext,
      Optional<RecordUpdateServiceResult> syncResultOptional, List<RecordMap> recordMapForWriteWithIds,
      List<RecordMap> inputRecordMapsWithWriteUuid, Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid,
      MutableMetrics metrics) {
    RecordUpdateServiceResult syncResult = syncResultOptional.get();
    String databaseSourceName = syncResult.getSourceTypeName();
    ReadOnlyRecordSource recordTypeSource = syncResult.getRecordSource();
    if (syncResult.anyErrors()) {
      recordWriteMetricsLogger.logFailure(recordWriteContext, recordTypeSource.getSourceType(), recordTypeSource.getSourceSubType(),
          databaseSourceName, syncResult.getFirstException(), metrics.getDeadlockCount());
      // Errors are built from the maps with ids, before they are replaced by full rows.
      List<WriteResult.Error> syncErrors = extractSyncFailures(syncResult, recordMapForWriteWithIds);
      List<RecordMap> outputRecordMaps =
          prepareRecordMapOutputs(syncResultOptional, recordMapForWriteWithIds, inputRecordMapsWithWriteUuid, recordTypesByUuid);
      // Output maps not listed in any error are reported as successful upserts alongside the
      // errors.
      List<RecordMap> successfulUpserts = findSuccessfulRecordMaps(outputRecordMaps, syncErrors);
      return singletonList(WriteResult.buildFailureResult(syncErrors, successfulUpserts,
          metrics.getDeleteRowCount()));
    }
    recordWriteMetricsLogger.logSuccess(recordWriteContext, recordTypeSource.getSourceType(), recordTypeSource.getSourceSubType(),
        databaseSourceName, metrics);
    List<RecordMap> outputRecordMaps =
        prepareRecordMapOutputs(syncResultOptional, recordMapForWriteWithIds, inputRecordMapsWithWriteUuid, recordTypesByUuid);
    return singletonList(WriteResult.buildSuccessResultForWriteActivity(outputRecordMaps, metrics.getDeleteRowCount()));
  }

  /**
   * Each map gets its own random UUID string, so two otherwise identical input maps still get
   * distinct keys in the write map.
   */
  private List<RecordMap> tagRecordMapsWithWriteUuid(List<RecordMap> recordMaps) {
    return recordMaps.stream()
        .map(recordMap -> {
          String writeUuid = UUID.randomUUID().toString();
          ImmutableDictionary currentHiddenAttributes = recordMap.getHiddenAttributes();
          ImmutableDictionary updatedHiddenAttributes = currentHiddenAttributes.set("writeUuid", Type.STRING.valueOf(writeUuid));
          return recordMap.withHiddenAttributes(updatedHiddenAttributes);
        })
        .collect(Collectors.toList());
  }

  /**
   * Upserts are appended in input order, and each written map is registered under its writeUuid so
   * fillInRecordIdValues can find it after the write; both results are returned through the out
   * parameters.
   */
  void createRecordDataUpsertsFromRecordMaps(List<RecordMap> recordMaps,
      Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid,
      Map<Value, RecordMap> writeIdToRecordMap,
      List<RecordDataUpsert> recordDataUpsertsOut,
      SourceTableUrnParser sourceTableUrnParser,
      Session session) {

    for (RecordMap recordMap : recordMaps) {
      SupportsReadOnlyReplicatedRecordType recordType =
          recordTypesByUuid.get(recordMap.getRecordTypeUuid());
      if (needsWriting(recordType, recordMap)) {
        Map<String, Value> fieldUuidToValue = removeUnneededFields(recordType, recordMap, session);
        recordDataUpsertsOut.add(RecordDataUpsert.createUpsert(
            recordType, sourceTableUrnParser, recordMap, fieldUuidToValue));
        writeIdToRecordMap.put(recordMap.getHiddenAttribute("writeUuid"), recordMap);
      }
    }
  }

  /**
   * Reuses the same key, so the LinkedHashMap keeps each entry's original position while its map
   * is replaced by the one holding the id.
   */
  private void fillInRecordIdValues(List<RecordDataUpsert> recordDataUpserts, Map<Value,RecordMap> writeIdToRecordMap) {
    for (RecordDataUpsert recordDataUpsert: recordDataUpserts) {
      Value recordMapWriteId = recordDataUpsert.getRecordMapWriteId();
      RecordMap originalRecordMap = writeIdToRecordMap.get(recordMapWriteId);
      RecordMap recordMapWithIdValue = updateGeneratedIdOnRecordMap(originalRecordMap, recordDataUpsert);
      writeIdToRecordMap.put(recordMapWriteId, recordMapWithIdValue);
    }
  }

  /**
   * Example: keys [a, b] with id field b replace the value at index 1; with id field c, c is
   * appended, giving keys [a, b, c]. Hidden attributes are carried over, so the writeUuid tag
   * survives.
   */
  private RecordMap updateGeneratedIdOnRecordMap(RecordMap originalRecordMap, RecordDataUpsert postWriteRecordDataUpsert) {
    String recordIdSourceFieldUuid = postWriteRecordDataUpsert.getRecordIdFieldUuid();
    Value generatedIdValue = postWriteRecordDataUpsert.getRecordIdValueAsValue();

    List<String> mapKeys = Arrays.stream(originalRecordMap.getKeys()).collect(Collectors.toList());
    List<Value> mapValues = Arrays.stream(originalRecordMap.getFieldStorageValuesAsArray()).collect(Collectors.toList());

    if (mapKeys.contains(recordIdSourceFieldUuid)) {
      int index = mapKeys.indexOf(recordIdSourceFieldUuid);
      mapValues.set(index, generatedIdValue);
    } else {
      mapKeys.add(recordIdSourceFieldUuid);
      mapValues.add(generatedIdValue);
    }

    return new RecordMap(
        mapKeys.toArray(new String[] {}),
        mapValues.toArray(new Value[] {}),
        originalRecordMap.getHiddenAttributes());
  }

  /**
   * Each failure becomes one error listing every written map of each record type the failure
   * names, not only the maps whose record ids failed.
   */
  private static List<WriteResult.Error> extractSyncFailures(RecordUpdateServiceResult updateServiceResult,
                                                             List<RecordMap> recordMaps) {
    Map<String, List<RecordMap>> allRecordMapsByRecordTypeUuid = recordMaps.stream()
            .collect(Collectors.groupingBy(RecordMap::getRecordTypeUuid));

    return updateServiceResult.getFailures().stream()
            .map(updateFailure -> {
              RecordDataSyncException recordDataSyncException = updateFailure.getException();
              List<RecordMap> errorRecordMaps = updateFailure.getRecordTypeUuidToRecordIds().keySet().stream()
                      .flatMap(recordTypeUuid -> allRecordMapsByRecordTypeUuid.get(recordTypeUuid).stream())
                      .collect(Collectors.toList());
              return new WriteResult.Error(recordDataSyncException, errorRecordMaps);
            })
            .collect(Collectors.toList());
  }

  /**
   * A map is successful when no error's failed list contains it, compared with contains on each
   * error's list.
   */
  private List<RecordMap> findSuccessfulRecordMaps (List<RecordMap> recordMaps, List<WriteResult.Error> errors) {
    return recordMaps.stream()
            .filter(recordMap -> errors.stream().noneMatch(error -> error.getFailedRecordMaps().contains(recordMap)))
            .collect(Collectors.toList());
  }

  /**
   * Hook for subclasses; in this class every map becomes an upsert.
   */
  boolean needsWriting(SupportsReadOnlyReplicatedRecordType recordType, RecordMap recordMap) {
    return true;
  }

  /**
   * The returned field-UUID-to-value map is the field data the upsert is built from.
   */
  Map<String, Value> removeUnneededFields(SupportsReadOnlyReplicatedRecordType recordType, RecordMap recordMap, Session session) {
    return ChangeTrackingHelper.getValidCastedFields(recordMap, recordType, session);
  }

  /**
   * With a service result each map is replaced by its full stored row; without one the maps with
   * ids are returned as they are.
   */
  List<RecordMap> prepareRecordMapOutputs(Optional<RecordUpdateServiceResult> recordUpdateServiceResult,
      List<RecordMap> writeResultRecordMapsWithIds, List<RecordMap> inputRecordMaps, Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid) {
    return recordUpdateServiceResult.map(
        updateServiceResult -> includeFullUpsertRecordMaps(updateServiceResult, writeResultRecordMapsWithIds, recordTypesByUuid))
        .orElse(writeResultRecordMapsWithIds);
  }

  private List<RecordMap> includeFullUpsertRecordMaps(RecordUpdateServiceResult recordUpdateServiceResult,
      List<RecordMap> writeResultUpserts,
      Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid) {
    // A map whose record id has no row in the result yields null and is dropped from the output.
    return writeResultUpserts.stream()
        .map(recordMap ->
            getFullRecordMapFromUpdateServiceResult(recordMap, recordUpdateServiceResult, recordTypesByUuid.get(recordMap.getRecordTypeUuid())))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  private RecordMap getFullRecordMapFromUpdateServiceResult(RecordMap recordMap,
      RecordUpdateServiceResult recordUpdateServiceResult, SupportsReadOnlyReplicatedRecordType recordType) {
    // The id is read from the map's record id source field, which fillInRecordIdValues set from
    // the upsert.
    Object recordIdValue = recordMap.getValue(recordType.getRecordIdSourceField().getUuid()).getValue();
    Optional<RecordUpdateSuccess> successForRecordType = recordUpdateServiceResult.getSuccessForRecordType(recordMap.getRecordTypeUuid());
    // No success entry for this record type means the map is returned as written, without a full
    // row.
    if(!successForRecordType.isPresent()){
      return recordMap;
    }

    RecordUpdateSuccess success = successForRecordType.get();
    Map<String, Object> rowDataForRecordId = success.getUpdatedRowDataByRecordId().get(recordIdValue);
    return rowDataForRecordId == null ? null : addAllFieldsToRecordMap(recordMap, recordType, rowDataForRecordId);
  }

  /**
   * Every configured source field of the type is filled from the row, each Java value converted
   * with API.javaToCore for the field's type id and then wrapped in that field's Type.
   */
  private RecordMap addAllFieldsToRecordMap(RecordMap recordMap, SupportsReadOnlyReplicatedRecordType recordType,
      Map<String, Object> rowDataWithAllFields) {
    ImmutableList<ReadOnlyRecordSourceField> allSourceFields = recordType.getSourceConfiguration().getSourceFieldsReadOnly();
    String[] fieldUuids = allSourceFields.stream().map(ReadOnlyRecordSourceField::getUuid).toArray(String[]::new);
    Value<?>[] fieldValues = allSourceFields.stream()
        .map(sourceField -> {
          Type<Object> fieldType = Type.getType(sourceField.getType());
          return fieldType.valueOf(API.javaToCore(fieldType.getTypeId(), rowDataWithAllFields.get(sourceField.getUuid())));
        })
        .toArray(Value[]::new);

    return buildRecordMapPreservingRelationships(recordMap, recordType, fieldUuids, fieldValues);
  }

  /**
   * Keeps only relationship values from the original map that the type configures, appended after
   * the fields; any other key of the original map is dropped. Example: fields [f1, f2] and
   * original keys [f1, r1, x] with r1 a relationship give keys [f1, f2, r1].
   */
  private RecordMap buildRecordMapPreservingRelationships(RecordMap recordMap,
      SupportsReadOnlyReplicatedRecordType recordType, String[] fieldUuids, Value<?>[] fieldValues) {
    List<String> recordMapKeys = Arrays.asList(recordMap.getKeys());
    List<String> relationshipUuidsInRecordMap = recordType.getRecordRelationshipCfgsReadOnly().stream()
        .filter(relationship -> recordMapKeys.contains(relationship.getUuid()))
        .map(ReadOnlyRecordRelationship::getUuid)
        .collect(Collectors.toList());
    String[] fieldAndRelationshipUuids = Stream.concat(Arrays.stream(fieldUuids), relationshipUuidsInRecordMap.stream()).toArray(String[]::new);
    Value<?>[] fieldAndRelationshipValues = Stream.concat(Arrays.stream(fieldValues),
        relationshipUuidsInRecordMap.stream().map(recordMap::get)).toArray(Value[]::new);
    
    return new RecordMap(fieldAndRelationshipUuids, fieldAndRelationshipValues, recordMap.getHiddenAttributes());
  }
}
