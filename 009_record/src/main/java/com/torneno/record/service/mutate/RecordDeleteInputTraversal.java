/*
 * Expands a batch of record deletes into every mutation needed to delete them across related
 * record types. createAndValidateMutations keeps only the requested ids that exist in the base
 * source, then walks the traversable relationships depth-first. A cascading relationship looks up
 * the target rows by join value and recurses into them before queuing their deletes, so dependent
 * rows are always queued ahead of the rows they point at. A non-cascading relationship instead
 * queues upserts that null the target's join field. Across the walk the instance shares its
 * visited-id map, the set of touched record types and the TraversalContext; none of these are
 * cleared, so they accumulate across calls.
 */
package com.torneno.record.service.mutate;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.data.persist.error.RecordSourceWriteException;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.service.mutate.traversalpath.TraversalPath;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RecordDeleteInputTraversal {
  static final Logger LOG = Logger.getLogger(RecordDeleteInputTraversal.class);
  private final TraversalRecordTypeInfoLookup recordTypeInfoLookup;
  private final RecordDeleteInputTraversalValidator recordDeleteInputTraversalValidator;
  private final SourceTableUrnParser sourceTableUrnParser;
  private final TraversalContext traversalContext;
  private final Session session;
  private final SourceDataReaderFactory sourceDataReaderFactory;
  /**
   * A mapping of record type UUIDs to a set of all id values that have already been requested. Keeping track of
   * each record type's requested ids allows us to know when a traversal has veered into circular territory, and
   * we should cut it off to avoid an infinite loop.
   */
  private final Map<String, Set<Object>> idValuesByRecordTypeUuid = new HashMap<>();

  /**
   * UUIDs of record types that received at least one delete or upsert; its size is reported as the
   * record type count metric.
   */
  private final Set<String> recordTypeUuidsWithMutations = new HashSet<>();
  private final SyncedRecordTypeValidationSupplier syncedRecordTypeSourceValidatorSupplier;

  public RecordDeleteInputTraversal(
      ReplicatedRecordTypeLookup recordTypeLookup,
      SourceDataReaderFactory sourceDataReaderFactory,
      SyncedDataValidityHelper syncedDataValidityHelper,
      SourceTableUrnParser sourceTableUrnParser,
      Session session,
      SyncConfig syncConfig,
      SyncedRecordTypeValidationSupplier syncedRecordTypeSourceValidatorSupplier,
      boolean enableUkFkCascadingRelationships) {
    // The same lookup is passed to the validator and returned in the result, so all three resolve
    // record types through one instance.
    recordTypeInfoLookup = new TraversalRecordTypeInfoLookup(recordTypeLookup, syncedDataValidityHelper, sourceTableUrnParser);
    this.sourceDataReaderFactory = sourceDataReaderFactory;
    this.sourceTableUrnParser = sourceTableUrnParser;
    this.session = session;
    recordDeleteInputTraversalValidator = new RecordDeleteInputTraversalValidator(new TraversalPath(), recordTypeInfoLookup, syncConfig, enableUkFkCascadingRelationships);
    traversalContext = new TraversalContext();
    this.syncedRecordTypeSourceValidatorSupplier = syncedRecordTypeSourceValidatorSupplier;
  }

  /**
   * Reads the record type from the first map only, so the list must be non-empty and every map is
   * treated as belonging to that type; an empty list fails at get(0).
   */
  public TraversalInputResult createAndValidateMutations(List<RecordMap> deleteRecordMaps, MutableMetrics metrics) {
    String baseRecordTypeUuid = deleteRecordMaps.get(0).getRecordTypeUuid();
    SupportsReadOnlyReplicatedRecordType baseRecordType = recordTypeInfoLookup.getRecordTypeByUuid(baseRecordTypeUuid);
    List<ReadOnlyRecordRelationship> baseRecordTypeRelationships = getTraversableRelationships(baseRecordType);
    recordDeleteInputTraversalValidator.validateRelationships(baseRecordType, baseRecordTypeRelationships);

    // Column names of the base type's outgoing join fields, mapped to their field UUIDs; the query
    // below returns one value set per UUID.
    Map<String, String> baseJoinFieldUuidByName = getJoinFieldUuidByName(baseRecordType, baseRecordTypeRelationships);

    // Include record type id field:
    ReadOnlyRecordSourceField baseRecordTypeIdField = baseRecordType.getRecordIdSourceField();
    // The id column is added so the same query also reports which requested ids actually exist.
    baseJoinFieldUuidByName.put(baseRecordTypeIdField.getSourceFieldName(), baseRecordTypeIdField.getUuid());

    // Maps with a null id are skipped, and duplicate ids collapse into one entry of the set.
    Set<Object> deleteRecordMapsIdValues =
            deleteRecordMaps
            .stream()
            .filter(rm -> !Value.isNull((rm.get(baseRecordTypeIdField.getUuid()))))
            .map(rm -> rm.get(baseRecordTypeIdField.getUuid()).getValue())
            .collect(Collectors.toSet());

    // Gather only delete row ids that exist in the base record type
    Map<String, Set<Object>> baseJoinFieldValuesByUuid = queryJoinFieldValuesByUuid(baseRecordType, baseJoinFieldUuidByName, baseRecordTypeIdField.getSourceFieldName(), deleteRecordMapsIdValues);
    // Replaced by the ids the source actually returned, so requested ids with no row are dropped;
    // null means no matching row had a non-null id, and then nothing is generated and the record
    // type count is reported as 0.
    deleteRecordMapsIdValues = baseJoinFieldValuesByUuid.get(baseRecordTypeIdField.getUuid());
    if (deleteRecordMapsIdValues != null) {
      metrics.setBaseDeleteRowCount(deleteRecordMapsIdValues.size());
      // Seeding the visited set before traversing means a relationship path that loops back to the
      // base type will not queue these ids again. A copy is stored because
      // generateDeletesAndRecurse adds to this set, and the base delete list below must stay the
      // originally found ids.
      idValuesByRecordTypeUuid.put(baseRecordTypeUuid, new HashSet<>(deleteRecordMapsIdValues));

      // Traversal runs first so every dependent mutation is queued before the base rows' deletes.
      traverseRelationshipsAndGenerateMutations(
          baseRecordTypeRelationships,
          baseJoinFieldValuesByUuid,
          baseRecordType);
      generateRecordDataDeletes(baseRecordType, deleteRecordMapsIdValues);
    }

    metrics.setRecordTypeCount(recordTypeUuidsWithMutations.size());
    return new TraversalInputResult(traversalContext, recordTypeInfoLookup);
  }

  /**
   * A relationship is kept only when its target source is writable and neither join field is
   * custom. MANY_TO_ONE is always dropped, ONE_TO_MANY is left to the validator's one-to-many
   * rule, and any other type is kept.
   */
  private List<ReadOnlyRecordRelationship> getTraversableRelationships(SupportsReadOnlyReplicatedRecordType recordType) {
    return recordType.getRecordRelationshipCfgsReadOnly().stream()
      .filter(r -> {
        SupportsReadOnlyReplicatedRecordType targetRecordType = recordTypeInfoLookup.getRecordTypeInfoByUuid(r.getTargetRecordTypeUuid(), false).getRecordType();
        RelationshipType relationshipType = r.getRelationshipType();
        Optional<ReadOnlyRecordSourceField> sourceJoinField = recordType.getReadOnlyRecordFieldByUuid(r.getSourceRecordTypeFieldUuid());
        boolean isSourceFieldCustom = sourceJoinField.map(ReadOnlyRecordSourceField::getIsCustomField).orElse(false);

        Optional<ReadOnlyRecordSourceField> targetJoinField = targetRecordType.getReadOnlyRecordFieldByUuid(r.getTargetRecordTypeFieldUuid());
        boolean isTargetFieldCustom = targetJoinField.map(ReadOnlyRecordSourceField::getIsCustomField).orElse(false);

        // We just need to check if the target source is writable, since we just want to run the delete on the target source
        if (!recordTypeInfoLookup.isSourceWritable(targetRecordType)) {
          return false;
        }
        if (isSourceFieldCustom || isTargetFieldCustom) {
          // ignore relationships where relationship fields are custom fields
          return false;
        }
        if (relationshipType == RelationshipType.ONE_TO_MANY) {
          return recordDeleteInputTraversalValidator.shouldTraverseOneToMany(recordType, r);
        }
        return relationshipType != RelationshipType.MANY_TO_ONE;
      })
      .collect(Collectors.toList());
  }

  /**
   * Resolves each relationship's source join field on the record type; UUIDs that don't resolve
   * are skipped, and when two relationships use the same column name the first field's UUID wins.
   */
  private static Map<String, String> getJoinFieldUuidByName(SupportsReadOnlyReplicatedRecordType recordType, List<ReadOnlyRecordRelationship> relationships) {
    return relationships.stream()
        .map(ReadOnlyRecordRelationship::getSourceRecordTypeFieldUuid)
        .map(uuid -> recordType.getReadOnlyRecordFieldByUuid(uuid).orElse(null))
        .filter(Objects::nonNull)
        .collect(Collectors.toMap(ReadOnlyRecordSourceField::getSourceFieldName, ReadOnlyRecordSourceField::getUuid, (key, duplicateKey) -> key));
  }

  /**
   * Having a mapping of record type field UUIDs by column name, query for all rows whose match column holds one of
   * the query values and gather the non-null values of each selected column.
   * @param recordType the record type to gather rows from
   * @param joinFieldUuidByName A map of field UUIDs by name for each field to gather results from
   * @param matchColumnName The column name that the query values are matched against
   * @param queryValues The values of matchColumnName to look for in the record type
   * @return a mutable map of field UUIDs to sets of field values found in the matching rows.
   */
  private Map<String, Set<Object>> queryJoinFieldValuesByUuid(
          SupportsReadOnlyReplicatedRecordType recordType,
          Map<String, String> joinFieldUuidByName,
          String matchColumnName,
          Set<Object> queryValues) {

    // Only columns named in the map are selected, so callers must include the match column in it
    // when they need its values back.
    List<String> selectColumns = new ArrayList<>(joinFieldUuidByName.keySet());
    List<Map<String, Object>> rows = queryForRows(recordType, selectColumns, matchColumnName, queryValues);

    Map<String, Set<Object>> targetJoinFieldValuesByUuid = new HashMap<>();
    // Null cells are skipped, so a UUID is missing from the result when no row matched or every
    // matching row held null in that column; traverseRelationshipsAndGenerateMutations relies on
    // that absence to skip relationships.
    for (Map<String, Object> row : rows) {
      for (Map.Entry<String, Object> entry : row.entrySet()) {
        if (entry.getValue() != null) {
          targetJoinFieldValuesByUuid
              .computeIfAbsent(joinFieldUuidByName.get(entry.getKey()), k -> new HashSet<>())
              .add(entry.getValue());
        }
      }
    }

    return targetJoinFieldValuesByUuid;
  }

  /**
   * Reads the rows whose match column holds one of the given values, using a by-id reader for the
   * record type's source.
   */
  private List<Map<String, Object>> queryForRows(
          SupportsReadOnlyReplicatedRecordType targetRecordType,
          List<String> selectColumns,
          String matchColumn,
          Set<Object> sourceJoinFieldValues) {
    ReadOnlyRecordSource targetRecordTypeSourceConfiguration = targetRecordType.getSourceConfiguration();
    ByIdSourceDataReader sourceDataReader = sourceDataReaderFactory.getByIdReader(targetRecordTypeSourceConfiguration, targetRecordType.getUuid());
    try {
      return sourceDataReader.read(selectColumns, matchColumn, sourceJoinFieldValues).getRows();
    } catch (RuntimeException e) {
      // A read failure is checked for a schema mismatch against this record type; when the check
      // throws, the exception gets the source and reader's source name attached before being
      // rethrown.
      try {
        RecordMutationSourceSchemaValidator.checkForSchemaMismatch(syncedRecordTypeSourceValidatorSupplier, Collections.singletonList(targetRecordType), e);
      } catch (RecordSourceWriteException translatedException) {
        translatedException.setRecordSource(targetRecordTypeSourceConfiguration, sourceDataReader.getSourceName());
        throw translatedException;
      }
      return null;
    }
  }

  /**
   * Walks one level of relationships from the given source rows, whose join values are supplied
   * keyed by source field UUID.
   */
  private void traverseRelationshipsAndGenerateMutations(
      List<ReadOnlyRecordRelationship> relationships,
      Map<String, Set<Object>> sourceJoinFieldValuesByUuid,
      SupportsReadOnlyReplicatedRecordType sourceRecordType) {
    for (ReadOnlyRecordRelationship relationship : relationships) {
      // No collected values for this relationship's source join field means there are no target
      // rows to reach through it.
      if (!sourceJoinFieldValuesByUuid.containsKey(relationship.getSourceRecordTypeFieldUuid())) {
        continue;
      }
      SupportsReadOnlyReplicatedRecordType targetRecordType = recordTypeInfoLookup.getRecordTypeByUuid(relationship.getTargetRecordTypeUuid());
      // Targets in a different source system are skipped.
      if (recordTypeInfoLookup.recordTypeHasDifferentSourceSystem(targetRecordType)) {
        continue;
      }

      Optional<ReadOnlyRecordSourceField> sourceJoinFieldOptional = sourceRecordType.getReadOnlyRecordFieldByUuid(relationship.getSourceRecordTypeFieldUuid());
      Optional<ReadOnlyRecordSourceField> targetJoinFieldOptional = targetRecordType.getReadOnlyRecordFieldByUuid(relationship.getTargetRecordTypeFieldUuid());
      if (!sourceJoinFieldOptional.isPresent() || !targetJoinFieldOptional.isPresent()) {
        logMissingJoinField(targetRecordType);
        continue;
      }
      ReadOnlyRecordSourceField targetJoinField = targetJoinFieldOptional.get();

      // NON_CASCADING relationships keep the target rows and only detach them; every other update
      // behavior deletes them and continues from there.
      if (UpdateBehavior.NON_CASCADING.equals(relationship.getUpdateBehavior())) {
        generateSetNullUpsertsAndStop(
            sourceJoinFieldValuesByUuid,
            sourceRecordType,
            relationship,
            targetRecordType,
            targetJoinField);
      } else {
        generateDeletesAndRecurse(
            sourceJoinFieldValuesByUuid,
            targetRecordType,
            targetJoinField.getSourceFieldName(),
            relationship);
      }
    }
  }

  /**
   * Does not recurse, because the target rows survive and only their join field changes.
   */
  private void generateSetNullUpsertsAndStop(
      Map<String, Set<Object>> sourceJoinFieldValuesByUuid,
      SupportsReadOnlyReplicatedRecordType sourceRecordType,
      ReadOnlyRecordRelationship relationship,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ReadOnlyRecordSourceField targetJoinField) {
    if (!shouldSetNull(sourceRecordType, relationship, targetJoinField)) {
      return;
    }

    ReadOnlyRecordSourceField targetRecordTypeRecordIdSourceField = targetRecordType.getRecordIdSourceField();
    String targetJoinFieldName = targetJoinField.getSourceFieldName();

    // Only the join column and id column are read, which is all an upsert that nulls the join
    // field needs.
    List<String> selectColumns = Arrays.asList(targetJoinFieldName, targetRecordTypeRecordIdSourceField.getSourceFieldName());
    List<Map<String, Object>> rows = queryForRows(
        targetRecordType,
        selectColumns,
        targetJoinFieldName,
        sourceJoinFieldValuesByUuid.get(relationship.getSourceRecordTypeFieldUuid()));
    if (!rows.isEmpty()) {
      generateRecordDataUpserts(
          rows,
          targetRecordType,
          targetRecordTypeRecordIdSourceField,
          targetJoinField);
    }
  }

  /**
   * For ONE_TO_MANY the null-out applies only when the source join field is the source record id;
   * any other type reaching here is one-to-one and uses the same one-to-many test the validator
   * applies.
   */
  private static boolean shouldSetNull(
      SupportsReadOnlyReplicatedRecordType sourceRecordType,
      ReadOnlyRecordRelationship relationship,
      ReadOnlyRecordSourceField targetJoinField) {
    Optional<ReadOnlyRecordSourceField> sourceJoinFieldOptional = sourceRecordType.getReadOnlyRecordFieldByUuid(relationship.getSourceRecordTypeFieldUuid());
    if (!sourceJoinFieldOptional.isPresent()) {
      logMissingJoinField(sourceRecordType);
      return false;
    }

    ReadOnlyRecordSourceField sourceJoinField = sourceJoinFieldOptional.get();
    if (relationship.getRelationshipType() == RelationshipType.ONE_TO_MANY) {
      return sourceJoinField.getIsRecordId();
    } else {
      OneToOneJoinFieldType oneToOneJoinFieldType = OneToOneJoinFieldType.getOneToOneJoinFieldType(sourceJoinField, targetJoinField);
      return OneToOneJoinFieldType.treatLikeOneToMany(oneToOneJoinFieldType);
    }
  }

  /**
   * Finds the target rows joined to the source values, gathers their own outgoing join values and
   * ids, then recurses into them and queues their deletes.
   */
  private void generateDeletesAndRecurse(
      Map<String, Set<Object>> sourceJoinFieldValuesByUuid,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      String targetJoinFieldName,
      ReadOnlyRecordRelationship relationship) {
    List<ReadOnlyRecordRelationship> nextRelationships = getTraversableRelationships(targetRecordType);

    Map<String, String> targetJoinFieldUuidByName = getJoinFieldUuidByName(targetRecordType, nextRelationships);

    // Include record type id field:
    ReadOnlyRecordSourceField targetRecordTypeIdField = targetRecordType.getRecordIdSourceField();
    String targetRecordTypeIdFieldUuid = targetRecordTypeIdField.getUuid();
    targetJoinFieldUuidByName.put(targetRecordTypeIdField.getSourceFieldName(), targetRecordTypeIdFieldUuid);

    Map<String, Set<Object>> targetJoinFieldValuesByUuid = queryJoinFieldValuesByUuid(
        targetRecordType,
        targetJoinFieldUuidByName,
        targetJoinFieldName,
        sourceJoinFieldValuesByUuid.get(relationship.getSourceRecordTypeFieldUuid()));

    // Null means no target row matched, or all matches had a null id.
    Set<Object> idValues = targetJoinFieldValuesByUuid.get(targetRecordTypeIdFieldUuid);
    if(idValues == null) {
      return;
    }

    String targetRecordTypeUuid = targetRecordType.getUuid();
    // Cycle cutoff: ids already visited for this record type are removed. Example: base ids {1} of
    // type A lead to B, and B leads back to A returning ids {1, 2}; only 2 continues, so the walk
    // ends once nothing new appears.
    if (idValuesByRecordTypeUuid.containsKey(targetRecordTypeUuid)) {
      Set<Object> existingValues = idValuesByRecordTypeUuid.get(targetRecordTypeUuid);
      // immutableCopy is needed because Sets.difference is a live view over existingValues, which
      // is added to a few lines below.
      idValues = Sets.difference(idValues, existingValues).immutableCopy();
    }

    if (!idValues.isEmpty()) {
      // Only the id set is narrowed; the other join value sets passed downstream still include
      // values from rows that were already visited.
      targetJoinFieldValuesByUuid.put(targetRecordTypeIdFieldUuid, idValues);
      // Ids are marked visited before recursing so that deeper loops back to this type see them.
      idValuesByRecordTypeUuid.computeIfAbsent(targetRecordTypeUuid, k -> new HashSet<>()).addAll(idValues);
      traverseRelationshipsAndGenerateMutations(nextRelationships, targetJoinFieldValuesByUuid, targetRecordType);
      // Deletes are queued after the recursion, so descendants' mutations precede this type's.
      generateRecordDataDeletes(targetRecordType, idValues);
    }
  }

  /**
   * Queues one RecordDataDelete per id, matched on the record type's id column.
   */
  private void generateRecordDataDeletes(SupportsReadOnlyReplicatedRecordType recordType, Set<Object> idValues) {
    recordTypeUuidsWithMutations.add(recordType.getUuid());
    idValues
        .stream()
        .map(idValue -> new RecordDataDelete(
            recordType,
            sourceTableUrnParser,
            recordType.getRecordIdSourceField().getSourceFieldName(),
            Value.valueOf(session, idValue)))
        .forEach(delete -> {
          traversalContext.addDelete(delete);

          // The running mutation total is checked after each single addition rather than once per
          // batch.
          recordDeleteInputTraversalValidator.validateMaxMutations(traversalContext.getAllMutationsCount());
        });
  }

  /**
   * Builds one upsert per row that carries the row's id and maps the join field's UUID to null,
   * detaching the row from the deleted source rows.
   */
  private void generateRecordDataUpserts(
      List<Map<String, Object>> rows,
      SupportsReadOnlyReplicatedRecordType recordType,
      ReadOnlyRecordSourceField idField,
      ReadOnlyRecordSourceField joinFieldToNullOut) {
    recordTypeUuidsWithMutations.add(recordType.getUuid());
    rows
        .stream()
        .map(row -> {
          Map<String, Value> fieldValueByUuid = new HashMap<>();
          fieldValueByUuid.put(idField.getUuid(), Value.valueOf(session, row.get(idField.getSourceFieldName())));
          fieldValueByUuid.put(joinFieldToNullOut.getUuid(), null);
          return RecordDataUpsert.createUpsertWithNoRecordMap(
              recordType,
              sourceTableUrnParser,
              fieldValueByUuid,
              false);
        })
        .forEach(upsert -> {
          traversalContext.addUpsert(upsert);

          recordDeleteInputTraversalValidator.validateMaxMutations(traversalContext.getAllMutationsCount());
        });
  }

  private static void logMissingJoinField(SupportsReadOnlyReplicatedRecordType recordType) {
    LOG.warn("join field is missing from record type UUID " + recordType.getUuid());
  }
}
