/*
 * Walks a list of record maps depth-first, including the related record maps nested under their
 * relationship fields, and turns changed fields and foreign-key changes into data upserts
 * collected in a traversal context. Each map is pushed onto a traversal path and its ID is
 * validated. It then gets an upsert if it needs writing, and only after that are its writable
 * relationships visited. After a relationship's children are visited, the FK is set on the parent
 * for many-to-one and some one-to-one relationships, while one-to-many children get their FK when
 * they are visited. The path and context are created once per instance and shared by every method
 * (the validator gets the same path), so each push needs a matching pop. Feature toggles decide
 * whether empty maps and writes past non-cascading relationships are skipped or rejected.
 */
package com.torneno.record.service.mutate;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.service.mutate.traversalpath.TraversalPath;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This class traverses the maps and turns all the data into upserts.
 */
public class RecordWriteInputTraversal {
  /**
   * Resolves record types and their info by UUID, reports whether a type's source is writable or
   * belongs to a different source system, and is handed to the result along with the context.
   */
  final TraversalRecordTypeInfoLookup recordTypeInfoLookup;
  /**
   * Stack of nodes (record maps with their list index) and edges (relationships) giving the
   * current position. Its toString goes into every error, and it is consulted to detect writes
   * past a non-cascading relationship.
   */
  final TraversalPath traversalPath;
  final RecordInputTraversalValidator recordInputTraversalValidator;
  final SourceTableUrnParser sourceTableUrnParser;
  /**
   * Collects every upsert made during the walk; it is created only in the constructor, so repeated
   * calls on one instance add to the same context and the mutation limit sees the running total.
   */
  final TraversalContext traversalContext;
  final Session session;
  private final FeatureToggleClient featureToggleClient;
  /**
   * When true, one-to-many relationships joined on a non-ID source field are traversed too, and a
   * parent with a null join value is checked by the validator before a dependent FK upsert is
   * attached.
   */
  private final boolean enableUkFkCascadingRelationships;

  public RecordWriteInputTraversal(ReplicatedRecordTypeLookup recordTypeLookup,
                                   SyncedDataValidityHelper syncedDataValidityHelper,
                                   SourceTableUrnParser sourceTableUrnParser,
                                   Session session,
                                   SyncConfig syncConfig,
                                   FeatureToggleClient featureToggleClient,
                                   boolean enableUkFkCascadingRelationships) {
    // Built before the validator because the validator needs it; the validator also receives this
    // instance's path, so its checks and messages refer to the node currently being visited.
    recordTypeInfoLookup = new TraversalRecordTypeInfoLookup(recordTypeLookup, syncedDataValidityHelper, sourceTableUrnParser);
    this.sourceTableUrnParser = sourceTableUrnParser;
    this.session = session;
    this.traversalPath = new TraversalPath();
    this.recordInputTraversalValidator = new RecordWriteInputTraversalValidator(traversalPath, recordTypeInfoLookup, syncConfig, enableUkFkCascadingRelationships);
    traversalContext = new TraversalContext();
    this.featureToggleClient = featureToggleClient;
    this.enableUkFkCascadingRelationships = enableUkFkCascadingRelationships;
  }

  /**
   * Traverses the provided record map (and its nested subfields) to get the mutations for the upserts
   *
   * @param upsertRecordMaps List of Record Maps that represents the data being saved
   * @return the traversal result holding the mutations that represent the changed data
   * @throws RecordMutationValidationException if any of the data changes break any validation rules
   */
  public TraversalInputResult createAndValidateMutations(List<RecordMap> upsertRecordMaps) {
    // With the multiple-base-types toggle off, the validator checks that the top-level maps'
    // record types match before any upsert is created.
    if (!featureToggleClient.isFeatureEnabled("ae.records-and-persistence.persistRecords.writeMultipleBaseRecordTypes")) {
      recordInputTraversalValidator.validateRecordTypesMatch(upsertRecordMaps);
    }
    // Top-level maps have no parent and no relationship, so shouldGenerateFKUpsertForNonManyToOne
    // returns false for them and no FK upsert is made.
    traverseRecordMapList(upsertRecordMaps, null, null);
    return new TraversalInputResult(traversalContext, recordTypeInfoLookup);
  }

  private void traverseRecordMapList(List<RecordMap> upsertRecordMaps, RecordMap parentRecordMap, ReadOnlyRecordRelationship relationship) {
    // Indices are 1-based: the third map in a list is recorded on the path as node 3. A single
    // related map from a non-one-to-many relationship gets a null index instead.
    for (int i = 0; i < upsertRecordMaps.size(); i++) {
      traverseRecordMap(upsertRecordMaps.get(i), i + 1, parentRecordMap, relationship);
    }
  }

  private void traverseRecordMap(RecordMap childRecordMap,
                                 Integer index,
                                 RecordMap parentRecordMap,
                                 ReadOnlyRecordRelationship relationship) {
    SupportsReadOnlyReplicatedRecordType childRecordType = null;
    if (childRecordMap != null) {
      childRecordType = recordTypeInfoLookup.getRecordTypeByUuid(childRecordMap.getRecordTypeUuid());
    }
    // Pushed before the empty check so that an exception for a null or empty map can name its
    // position; both return paths below pop it again to keep the path balanced.
    traversalPath.pushTraversalPathNode(childRecordMap, index, childRecordType);

    // a null or empty child record map is skipped (or rejected, depending on the feature toggle)
    if (traversedToNullOrEmptyRecordMap(childRecordMap)) {
      traversalPath.popTraversalPathNode();
      return;
    }

    // The primary-key check runs before any upsert is added for this map, using a change map that
    // is empty when the map has none.
    validateRecordMapIdField(Objects.requireNonNull(childRecordMap), childRecordType, getChangedFieldsMap(childRecordMap));
    // Relationships are visited when the map needed no writing or its upsert was added; when its
    // upsert was suppressed past a non-cascading relationship, everything nested under it is
    // skipped too.
    if (addUpsertIfRecordMapChanged(childRecordMap, parentRecordMap, relationship)) {
      traverseRelationships(childRecordMap, getTraversableRelationships(childRecordMap, childRecordType));
    }
    traversalPath.popTraversalPathNode();
  }

  private List<ReadOnlyRecordRelationship> getTraversableRelationships(RecordMap childRecordMap,
                                                                       SupportsReadOnlyReplicatedRecordType recordType) {
    // Only relationships configured on the record type are candidates; map keys that are not
    // relationship UUIDs play no part here.
    return recordType.getRecordRelationshipCfgsReadOnly()
      .stream()
      .filter(relationship -> shouldTraverseRelationship(childRecordMap, recordType, relationship))
      .collect(Collectors.toList());
  }

  private boolean shouldTraverseRelationship(RecordMap childRecordMap, SupportsReadOnlyReplicatedRecordType sourceRecordType, ReadOnlyRecordRelationship relationship) {
    // A relationship is followed only when the map carries its UUID as a key, even if the value
    // under it is null.
    if (!Arrays.asList(childRecordMap.getKeys()).contains(relationship.getUuid())) {
      return false;
    }
    SupportsReadOnlyReplicatedRecordType targetRecordType = recordTypeInfoLookup.getRecordTypeInfoByUuid(relationship.getTargetRecordTypeUuid(), false).getRecordType();
    boolean isRecordId = sourceRecordType.getRecordIdSourceField().getUuid().equals(relationship.getSourceRecordTypeFieldUuid());
    // MANY_TO_ONE and ONE_TO_ONE relationships to a writable target are always followed. A
    // ONE_TO_MANY is followed only if its source field is the record ID or the cascading flag is
    // on. Nothing is followed when the target's source is not writable.
    return recordTypeInfoLookup.isSourceWritable(targetRecordType)
        && (relationship.getRelationshipType() != RelationshipType.ONE_TO_MANY || isRecordId || enableUkFkCascadingRelationships);
  }

  private void traverseRelationships(RecordMap recordMap, List<ReadOnlyRecordRelationship> relationships) {
    for (ReadOnlyRecordRelationship relationship: relationships) {
      RelationshipType relationshipType = relationship.getRelationshipType();
      Value<?> value = recordMap.get(relationship.getUuid());
      // A null value gives an empty Optional, so no children are visited, but the FK handling
      // further down still runs and can clear a many-to-one FK.
      Optional<List<RecordMap>> relatedRecordMapsOpt = Optional.ofNullable(!Value.isNull(value) ? getRecordMapsFromRelationshipVal(value.getValue()) : null);
      SupportsReadOnlyReplicatedRecordType parentRecordType = recordTypeInfoLookup.getRecordTypeByUuid(recordMap.getRecordTypeUuid());
      if (relatedRecordMapsOpt.isPresent()) {
        List<RecordMap> relatedRecordMaps = relatedRecordMapsOpt.get();
        String childRecordTypeName = recordTypeInfoLookup.getRecordTypeByUuid(relationship.getTargetRecordTypeUuid()).getName();
        String parentRecordTypeName = parentRecordType.getName();

        // The edge is pushed before validation so errors include it, and before the children so
        // addOrUpdateDataUpsert sees a non-cascading edge for every descendant.
        traversalPath.pushTraversalPathEdge(parentRecordTypeName, childRecordTypeName, relationship);
        recordInputTraversalValidator.validateRelationship(recordMap.getRecordTypeUuid(), relationship);
        if (relationshipType == RelationshipType.ONE_TO_MANY) {
          traverseRecordMapList(relatedRecordMaps, recordMap, relationship);
        } else {
          // For a non-one-to-many relationship only the first map is visited, even if the value
          // held an array.
          traverseRecordMap(relatedRecordMaps.get(0), null, recordMap, relationship);
        }
        traversalPath.popTraversalPathEdge();
      }

      // Many-to-one keeps the FK on the parent map, so it is written here for the parent rather
      // than when the child is visited; this also runs when the value is null so the FK can be
      // cleared.
      if (relationshipType == RelationshipType.MANY_TO_ONE) {
        setForeignKeysForNonOneToManyRelationship(recordMap, parentRecordType, relationship, value);
      }

      if (relationshipType == RelationshipType.ONE_TO_ONE) {
        // The join field types of both sides decide whether the FK is handled here on the parent
        // (many-to-one-like) or on the child in addUpsertIfRecordMapChanged (one-to-many-like).
        OneToOneJoinFieldType oneToOneJoinFieldType = getOneToOneJoinFieldType(relationship, recordMap);
        // The PK_TO_PK identifier check applies only when a related map was supplied.
        relatedRecordMapsOpt.ifPresent(relatedRecordMaps ->
          validateOneToOneJoinFieldValues(oneToOneJoinFieldType, relationship, recordMap, relatedRecordMaps.get(0))
        );
        if (OneToOneJoinFieldType.treatLikeManyToOne(oneToOneJoinFieldType)) {
          setForeignKeysForNonOneToManyRelationship(recordMap, parentRecordType, relationship, value);
        }
      }
    }
  }

  /**
   * Returns whether the map's relationships should be visited: true when the map needs no writing,
   * otherwise whether its changed-field upsert was actually added.
   */
  private boolean addUpsertIfRecordMapChanged(RecordMap childRecordMap, RecordMap parentRecordMap, ReadOnlyRecordRelationship relationship) {
    SupportsReadOnlyReplicatedRecordType childRecordType = recordTypeInfoLookup.getRecordTypeByUuid(childRecordMap.getRecordTypeUuid());
    // The child's FK upsert is added before the child's own changed-field upsert.
    if (shouldGenerateFKUpsertForNonManyToOne(relationship, parentRecordMap, childRecordMap)) {
      // the parent is reached through a one-to-X relationship, so the FK on the child map may need to be updated
      addUpdateToForeignKeyForOneToManyRelationship(relationship, parentRecordMap, childRecordMap);
    }
    if (ChangeTrackingHelper.needsWriting(childRecordType, childRecordMap)) {
      Map<String, Value> fieldUuidToValue = ChangeTrackingHelper.removeUnneededFields(childRecordType, childRecordMap, session);

      // Add an upsert for the changed fields; traversal continues only if one was added
      return addOrUpdateDataUpsert(childRecordMap, childRecordType, fieldUuidToValue, null).isPresent();
    }
    // A map that needs no writing still lets its nested changes be traversed.
    return true;
  }

  private static List<RecordMap> getRecordMapsFromRelationshipVal(Object relationshipVal) {
    List<RecordMap> recordMaps;
    // An array value is treated as a one-to-many list of maps; any other value is cast to a single
    // map and wrapped in a one-element list.
    if (relationshipVal.getClass().isArray()) {
      recordMaps = Arrays.asList((RecordMap[]) relationshipVal);
    } else {
      recordMaps = Collections.singletonList((RecordMap) relationshipVal);
    }
    return recordMaps;
  }

  /**
   * The source is the parent map and the target is the child reached through the relationship; in
   * these relationships the child holds the FK.
   */
  private boolean shouldGenerateFKUpsertForNonManyToOne(ReadOnlyRecordRelationship relationship,
                                                      RecordMap sourceRecordMap,
                                                      RecordMap targetRecordMap) {
    // Top-level maps and many-to-one relationships never get an FK upsert on the child here.
    if (sourceRecordMap == null || relationship == null || relationship.getRelationshipType() == RelationshipType.MANY_TO_ONE) {
      return false;
    }
    SupportsReadOnlyReplicatedRecordType sourceRecordType = recordTypeInfoLookup.getRecordTypeByUuid(sourceRecordMap.getRecordTypeUuid());
    ImmutableDictionary sourceChangedFieldsMap = getChangedFieldsMap(sourceRecordMap);
    boolean isRelationshipMarkedAsChanged = isRelationshipMarkedAsChanged(sourceRecordMap, sourceChangedFieldsMap, relationship);
    boolean isSourceAnInsert = isSourceAnInsert(sourceRecordMap, sourceRecordType);
    // An existing parent whose relationship is not marked changed needs no FK update. Maps below
    // version 3 count every relationship as changed, so they never stop here.
    if (!isSourceAnInsert && !isRelationshipMarkedAsChanged) {
      return false;
    }

    RelationshipType relationshipType = relationship.getRelationshipType();
    if (relationshipType == RelationshipType.ONE_TO_ONE) {
      // A one-to-one that is not treated like one-to-many needs no FK update on the target
      if (!OneToOneJoinFieldType.treatLikeOneToMany(getOneToOneJoinFieldType(relationship, sourceRecordMap))) {
        return false;
      }
    }

    // Compare the target's ID to the source record map's previously saved relationship value;
    // if the target was already related, no FK upsert is needed.
    if (!isSourceAnInsert && recordMapSupportsRelationChangeTracking(sourceRecordMap)) {
      return shouldGenerateFkUpsertBasedOnIdValue(relationship, targetRecordMap, sourceChangedFieldsMap, relationshipType);
    }

    // Inserts, and existing maps without relation change tracking, always get an FK upsert.
    return true;
  }

  /**
   * Decides from the target's ID and the parent's previously saved relationship value whether the
   * target is newly related.
   */
  private boolean shouldGenerateFkUpsertBasedOnIdValue(ReadOnlyRecordRelationship relationship,
                                                     RecordMap targetRecordMap,
                                                     ImmutableDictionary sourceChangedFieldsMap,
                                                     RelationshipType relationshipType) {
    SupportsReadOnlyReplicatedRecordType targetRecordType = recordTypeInfoLookup.getRecordTypeByUuid(relationship.getTargetRecordTypeUuid());

    Value<?> idValue = targetRecordMap.get(targetRecordType.getRecordIdSourceField().getUuid());
    //If targetRecord has no ID, target data has not been saved. Save does not matter
    if (Value.isNull(idValue)) {
      // A target with no ID has not been saved yet, so the FK is always written.
      return true;
    }

    if (relationshipType == RelationshipType.ONE_TO_ONE) {
      Value<?> sourceMapRelationshipChangeTrackingValue = sourceChangedFieldsMap.get(relationship.getUuid());
      // ONE_TO_ONE keeps a single prior value: a missing prior value, or one unequal to the target
      // ID, means the target is newly related.
      return sourceMapRelationshipChangeTrackingValue == null
        || !Objects.equals(sourceMapRelationshipChangeTrackingValue.getValue(), idValue.getValue());
    } else {
      List<Object> sourceMapRelationshipChangeTrackingValues = getListFromValue(sourceChangedFieldsMap.get(relationship.getUuid()));
      // Example: prior IDs [5, 7] and target ID 7 gives false; target ID 9 gives true. A non-array
      // or missing prior value gives an empty list, so any non-null target ID gives true.
      return !sourceMapRelationshipChangeTrackingValues.contains(idValue.getValue());
    }
  }

  private static List<Object> getListFromValue(Value<?> value) {
    // A null Value or a non-array payload yields an empty list; an array is returned as a list
    // view over the same elements.
    if (value != null && value.getValue().getClass().isArray()) {
      Object[] priorIdValueArray = (Object[]) value.getValue();
      return Arrays.asList(priorIdValueArray);
    }
    return Collections.emptyList();
  }

  /**
   * Copies the parent's join field value into the child's FK field, for relationships where the
   * child holds the FK.
   */
  private void addUpdateToForeignKeyForOneToManyRelationship(ReadOnlyRecordRelationship relationship, RecordMap sourceRecordMap, RecordMap fkRecordMap) {
    String sourceFieldUuid = relationship.getSourceRecordTypeFieldUuid();
    // Example: a parent join value of 42 leads to an upsert on the child setting the target field
    // to 42, cast to that field's type.
    Value<?> sourceFieldValue = sourceRecordMap.getValue(sourceFieldUuid);

    String targetRecordTypeFieldUuid = relationship.getTargetRecordTypeFieldUuid();
    String targetRecordTypeUuid = relationship.getTargetRecordTypeUuid();
    SupportsReadOnlyReplicatedRecordType targetRecordType = recordTypeInfoLookup.getRecordTypeByUuid(targetRecordTypeUuid);
    SupportsReadOnlyReplicatedRecordType sourceRecordType = recordTypeInfoLookup.getRecordTypeByUuid(sourceRecordMap.getRecordTypeUuid());

    // Relationships joined on a custom field on either side get no FK upsert.
    if (doesRelationshipHaveCustomJoinField(relationship, sourceRecordType, targetRecordType)) {
      return;
    }

    Optional<RecordDataUpsert> fkDataUpsert = addUpdateToForeignKey(fkRecordMap, targetRecordTypeFieldUuid, relationship, targetRecordType, sourceFieldValue);
    // When the parent has no join value, addUpdateToForeignKey puts the autogen sentinel (for
    // CASCADING) into the child's upsert. If that upsert was added, it is registered on the
    // parent's upsert as a dependent under the child's FK field UUID.
    if (sourceFieldValue.isNull()) {
      if (enableUkFkCascadingRelationships) {
        recordInputTraversalValidator.validateUKSourceField(sourceRecordMap.getRecordTypeUuid(), sourceFieldUuid, relationship);
      }
      fkDataUpsert.ifPresent(dataUpsert -> {
        RecordDataUpsert sourceUpsert = traversalContext.getUpsert(sourceRecordMap);
        sourceUpsert.addDependentUpsert(targetRecordTypeFieldUuid, dataUpsert);
      });
    }
  }

  /**
   * Sets the foreign key on the source record map to the related record's target field value when needed.
   */
  private void setForeignKeysForNonOneToManyRelationship(RecordMap sourceRecordMap,
                                                       SupportsReadOnlyReplicatedRecordType sourceRecordType,
                                                       ReadOnlyRecordRelationship relationship,
                                                       Value<?> relationshipValue) {
    // Used for MANY_TO_ONE and for one-to-one relationships treated like many-to-one, where the FK
    // lives on the source (parent) map itself.
    ImmutableDictionary sourceChangedFieldsMap = getChangedFieldsMap(sourceRecordMap);
    boolean isRelationshipMarkedAsChanged = isRelationshipMarkedAsChanged(sourceRecordMap, sourceChangedFieldsMap, relationship);
    TraversalRecordTypeInfo targetRecordTypeInfo = recordTypeInfoLookup.getRecordTypeInfoByUuid(relationship.getTargetRecordTypeUuid(), false);

    // If either fields are custom fields, we do not set the fk.
    if (doesRelationshipHaveCustomJoinField(relationship, sourceRecordType, targetRecordTypeInfo.getRecordType())) {
      return;
    }

    // This is a many-to-x relationship, if it is null, then the fk on the source should be set to null as well
    if (Value.isNull(relationshipValue)) {
      // The FK is cleared only if the relationship is marked changed: a version 3 map whose change
      // map lacks the relationship key, sent with a null value, writes nothing.
      if (isRelationshipMarkedAsChanged) {
        addUpdateToForeignKey(sourceRecordMap, relationship.getSourceRecordTypeFieldUuid(), relationship, sourceRecordType, Value.getNull());
      }
      return;
    }

    // An existing record whose relationship did not change keeps its fk
    boolean isSourceAnInsert = isSourceAnInsert(sourceRecordMap, sourceRecordType);
    if (!isSourceAnInsert && !isRelationshipMarkedAsChanged) {
      return;
    }

    // The FK takes the first related map's value of the relationship's target field.
    Value currentTargetFieldValue = getCurrentTargetFieldValueForManyToOneRelationship(relationship, relationshipValue);
    addUpdateToForeignKey(sourceRecordMap, relationship.getSourceRecordTypeFieldUuid(), relationship, sourceRecordType, currentTargetFieldValue);
  }

  private Value getCurrentTargetFieldValueForManyToOneRelationship(ReadOnlyRecordRelationship relationship, Value<?> relationshipValue) {
    // Only the first map is read, whether the value is an array or a single map.
    RecordMap oneSideRecordMap = getRecordMapsFromRelationshipVal(relationshipValue.getValue()).get(0);
    // Get the relationship target field value, which is the value that the
    // FK field should be set to
    String targetRecordTypeFieldUuid = relationship.getTargetRecordTypeFieldUuid();
    return oneSideRecordMap.getValue(targetRecordTypeFieldUuid);
  }

  private boolean isSourceAnInsert(RecordMap sourceRecordMap, SupportsReadOnlyReplicatedRecordType sourceRecordType) {
    ReadOnlyRecordSourceField idField = sourceRecordType.getRecordIdSourceField();
    // Insert detection is delegated to ChangeTrackingHelper with the type's record ID field.
    return ChangeTrackingHelper.isInsert(idField, sourceRecordMap);
  }

  private Optional<RecordDataUpsert> addUpdateToForeignKey(RecordMap fkRecordMap,
                                                           String fkFieldUuid,
                                                           ReadOnlyRecordRelationship relationship,
                                                           SupportsReadOnlyReplicatedRecordType fkRecordType,
                                                           Value fkFieldValue) {
    // Insertion order is kept: the record ID field first, if present, then the FK field.
    LinkedHashMap<String, Value> upsertFields = new LinkedHashMap<>();
    String idFieldUuid = fkRecordType.getRecordIdSourceField().getUuid();
    Value idValue = fkRecordMap.getValue(idFieldUuid);
    // A null ID is left out instead of being cast; a non-null ID is cast to the ID field's type.
    if (!idValue.isNull()) {
      upsertFields.put(idFieldUuid, castFieldValue(fkRecordType, idFieldUuid, idValue));
    }
    // A null FK on a CASCADING relationship becomes the autogen sentinel; under any other update
    // behavior, or for a non-null value, the value is cast to the FK field's type.
    if (fkFieldValue.isNull() && relationship.getUpdateBehavior() == UpdateBehavior.CASCADING) {
      fkFieldValue = RecordDataUpsert.FK_FIELD_AUTOGEN_ID_SENTINEL_VALUE;
    } else {
      fkFieldValue = castFieldValue(fkRecordType, fkFieldUuid, fkFieldValue);
    }
    upsertFields.put(fkFieldUuid, fkFieldValue);

    // The FK field UUID is passed so the created upsert records which field is the FK.
    return addOrUpdateDataUpsert(fkRecordMap, fkRecordType, upsertFields, fkFieldUuid);
  }

  // casts the value to the field's declared type
  private Value<Object> castFieldValue(SupportsReadOnlyReplicatedRecordType recordType, String fieldUuid, Value fieldValue) {
    // Optional.get throws NoSuchElementException when the field is not on the record type, so
    // callers must pass a field of that type.
    return Type.getType(recordType
        .getReadOnlyRecordFieldByUuid(fieldUuid)
        .get()
        .getType())
        .cast(fieldValue, session);
  }

  /**
   * Single point where upserts are created; the FK field UUID is null for plain changed-field
   * upserts.
   */
  private Optional<RecordDataUpsert> addOrUpdateDataUpsert(RecordMap recordMap,
                                                           SupportsReadOnlyReplicatedRecordType recordType,
                                                           Map<String, Value> fieldUuidToValue,
                                                           String fkFieldUuid) {
    // Past a non-cascading relationship with the ignore toggle on, nothing is added and empty is
    // returned, which callers read as not written.
    if (traversedBeyondNonCascadingRelationship()) {
      return Optional.empty();
    }
    // Writing to a record type from a different source system aborts the whole traversal.
    if (recordTypeInfoLookup.recordTypeHasDifferentSourceSystem(recordType)) {
      throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_RECORD_TYPE_DIFFERENT_SOURCE, new Object[] { recordType.getName() });
    }
    RecordDataUpsert dataUpsert = RecordDataUpsert.createUpsertWithFKValue(recordType, sourceTableUrnParser, recordMap, fieldUuidToValue, fkFieldUuid);
    // The instance returned by the context replaces the new one, so callers get whatever the
    // context now holds for this map.
    dataUpsert = traversalContext.addUpsert(dataUpsert, recordMap, traversalPath);
    // Checked after every addition against the running total in the context, so an oversized input
    // fails as soon as it crosses the limit.
    recordInputTraversalValidator.validateMaxMutations(traversalContext.getAllMutationsCount());
    return Optional.of(dataUpsert);
  }

  private boolean traversedBeyondNonCascadingRelationship() {
    // Any non-cascading relationship anywhere on the current path counts. The ignore toggle makes
    // it return true, otherwise an error names the relationship's two record types and the path.
    // With no such relationship it returns false.
    return traversalPath.getFirstNonCascadingRelationship()
      .map(nonCascadingRelationship -> {
        //Return true if FT is enabled
        if (featureToggleClient.isFeatureEnabled("ae.records-data-sync.persistRecords.relatedRecords.ignoreValidations")) {
          return true;
        }
        //Throw exception if FT is off
        throw new RecordMutationValidationException(
          ErrorCode.RECORD_UPDATE_PAST_NON_CASCADING_RELATIONSHIP,
          new Object[] {
            nonCascadingRelationship.getParentRecordTypeName(),
            nonCascadingRelationship.getChildRecordTypeName(),
            traversalPath.toString()
          }
        );
      }).isPresent();
  }

  private boolean traversedToNullOrEmptyRecordMap(RecordMap recordMap) {
    //If recordMap is null or empty
    if (recordMap == null || recordMap.isEmpty()) {
      //Return true if FT is enabled
      if (featureToggleClient.isFeatureEnabled("ae.records-data-sync.persistRecords.relatedRecords.ignoreValidations")) {
        return true;
      }
      //Throw exception if FT is off
      throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_EMPTY_RECORD_MAP, new Object[] { traversalPath.toString() });
    }
    return false;
  }

  /**
   * Rejects changing a record's ID. Example: prior ID 10 and current 11 throws; prior 10 and
   * current 10 passes; a prior value equal to the change sentinel, a null on either side, or a map
   * below version 3 is never rejected.
   */
  private void validateRecordMapIdField(RecordMap recordMap, SupportsReadOnlyReplicatedRecordType recordType, ImmutableDictionary changedFieldsMap) {
    String idFieldUuid = recordType.getRecordIdSourceField().getUuid();
    Value<?> previousIdentifierValue = changedFieldsMap.getValue(idFieldUuid);
    Value<?> currentIdentifierValue = recordMap.getValue(idFieldUuid);
    if (recordMapSupportsRelationChangeTracking(recordMap)
      && !Value.isNull(previousIdentifierValue) && !Value.isNull(currentIdentifierValue)
      && !previousIdentifierValue.equals(HiddenAttributes.CHANGE_SENTINEL_VALUE)
      && !previousIdentifierValue.getValue().equals(currentIdentifierValue.getValue())
      ) {
      throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_PRIMARY_KEY_CHANGE, new Object[]{recordType.getName(), traversalPath.toString()});
    }
  }

  private void validateOneToOneJoinFieldValues(OneToOneJoinFieldType oneToOneJoinFieldType,
                                               ReadOnlyRecordRelationship relationship,
                                               RecordMap parentRecordMap,
                                               RecordMap childRecordMap) {
    // Only PK_TO_PK relationships require matching identifiers: parent 10 with child 11 throws,
    // naming the child's record type and the path.
    if (oneToOneJoinFieldType == OneToOneJoinFieldType.PK_TO_PK && !parentRecordMap.getIdentifierValue().equals(childRecordMap.getIdentifierValue())) {
      String childRecordTypeName = recordTypeInfoLookup.getRecordTypeByUuid(relationship.getTargetRecordTypeUuid()).getName();
      throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_PRIMARY_KEY_CHANGE, new Object[]{childRecordTypeName, traversalPath.toString()});
    }
  }

  private OneToOneJoinFieldType getOneToOneJoinFieldType(ReadOnlyRecordRelationship relationship, RecordMap parentRecordMap) {
    String parentFieldUuid = relationship.getSourceRecordTypeFieldUuid();
    // The parent's type is looked up with validation and the child's without; a join field missing
    // on either type raises an invalid-relationship error with the path.
    ReadOnlyRecordSourceField parentField = getJoinField(parentRecordMap.getRecordTypeUuid(), parentFieldUuid, true);
    ReadOnlyRecordSourceField childField = getJoinField(relationship.getTargetRecordTypeUuid(), relationship.getTargetRecordTypeFieldUuid(), false);
    return OneToOneJoinFieldType.getOneToOneJoinFieldType(parentField, childField);
  }

  private ReadOnlyRecordSourceField getJoinField(String recordTypeUuid, String joinFieldUuid, boolean shouldValidate) {
    SupportsReadOnlyReplicatedRecordType recordType =
      recordTypeInfoLookup.getRecordTypeInfoByUuid(recordTypeUuid, shouldValidate).getRecordType();
    return (ReadOnlyRecordSourceField) recordType.getReadOnlyRecordFieldByUuid(joinFieldUuid)
      .orElseThrow(() -> new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_RELATIONSHIP, new Object[]{traversalPath.toString()}));
  }

  private ImmutableDictionary getChangedFieldsMap(RecordMap recordMap) {
    ImmutableDictionary changedFieldsMap = HiddenAttributes.getChangedFieldsMap(recordMap);
    // A missing change map becomes an empty dictionary, so callers can call get and containsKey
    // without null checks.
    return changedFieldsMap == null ? ImmutableDictionary.empty() : changedFieldsMap;
  }

  // If the record supports relation change tracking, only want to set the FK
  // on the other side when the relationship is changed in a meaningful way
  private boolean isRelationshipMarkedAsChanged(RecordMap sourceRecordMap,
                                                ImmutableDictionary sourceChangedFieldsMap,
                                                ReadOnlyRecordRelationship relationship) {
    // Example: a version 2 map always counts as changed; a version 3 map counts only when the
    // relationship UUID is a key of its change map.
    return sourceChangedFieldsMap.containsKey(relationship.getUuid()) || !recordMapSupportsRelationChangeTracking(sourceRecordMap);
  }

  private boolean recordMapSupportsRelationChangeTracking(RecordMap recordMap) {
    // Relation change tracking applies from hidden-attribute version 3 upward.
    return HiddenAttributes.getVersion(recordMap).intValue() >= 3;
  }

  /**
   * A relationship has a custom field if either the source or the target field or column used for the relationship are a custom field.
   */
  private boolean doesRelationshipHaveCustomJoinField(ReadOnlyRecordRelationship relationship, SupportsReadOnlyReplicatedRecordType sourceRecordType, SupportsReadOnlyReplicatedRecordType targetRecordType) {
    // A join field that is missing on its record type counts as not custom.
    boolean isSourceFieldCustom = sourceRecordType.getReadOnlyRecordFieldByUuid(relationship.getSourceRecordTypeFieldUuid()).map(ReadOnlyRecordSourceField::getIsCustomField).orElse(false);
    boolean isTargetFieldCustom = targetRecordType.getReadOnlyRecordFieldByUuid(relationship.getTargetRecordTypeFieldUuid()).map(ReadOnlyRecordSourceField::getIsCustomField).orElse(false);
    return isSourceFieldCustom || isTargetFieldCustom;
  }
}
