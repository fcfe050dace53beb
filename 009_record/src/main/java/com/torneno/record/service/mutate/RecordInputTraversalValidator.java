package com.torneno.record.service.mutate;

import com.torneno.core.data.RecordMap;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.AllowedLoggingString;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.service.mutate.traversalpath.TraversalPath;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract class for validating traversal paths to retrieve information from, or perform mutations on, a record type.
 *
 * The validation checks
 *      1) a row cap of mutations.
 *      2) relationships present in a record type
 *      3) type matching between the source and target fields of a relationship
 *      4) uniqueness of the source and target fields of a relationship
 *
 */
abstract class RecordInputTraversalValidator {
  private static final LoggerProvider LOG = LoggerProvider.get(RecordInputTraversalValidator.class);

  private final TraversalRecordTypeInfoLookup recordTypeInfoLookup;
  private final TraversalPath traversalPath;
  private final SyncConfig syncConfig;
  final boolean enableUkFkCascadingRelationships;

  /**
   * Overwritten each time a relationship is validated, so after a validation exception it names
   * the relationship that failed.
   */
  String currentBaseRecordTypeName;
  String currentRelationshipName;

  RecordInputTraversalValidator(TraversalPath traversalPath, TraversalRecordTypeInfoLookup recordTypeInfoLookup, SyncConfig syncConfig, boolean enableUkFkCascadingRelationships) {
    this.recordTypeInfoLookup = recordTypeInfoLookup;
    this.traversalPath = traversalPath;
    this.syncConfig = syncConfig;
    this.enableUkFkCascadingRelationships = enableUkFkCascadingRelationships;
  }

  /**
   * Rejects input that spans more than one record type UUID; an empty or single-type list passes.
   * The names in the message come from a set, so their order is not fixed.
   */
  void validateRecordTypesMatch(List<RecordMap> recordMaps) {
    Set<String> recordTypeUuids = recordMaps.stream().map(RecordMap::getRecordTypeUuid).collect(Collectors.toSet());
    if(recordTypeUuids.size() > 1) {
      Set<String> recordTypeNames = recordTypeUuids.stream()
          .map(recordTypeUuid -> recordTypeInfoLookup.getRecordTypeByUuid(recordTypeUuid).getName()).collect(Collectors.toSet());
      throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_MULTIPLE_BASE_RECORD_TYPES,
          String.join(", ", recordTypeNames));
    }
  }

  /**
   * The cap is inclusive. With a cap of 1000, 1000 mutations pass and 1001 throw.
   */
  void validateMaxMutations(int numberOfMutations) {
    int maxRowUpserts = syncConfig.getMaxNumRowUpdatesWithBatching();
    if(numberOfMutations > maxRowUpserts) {
      throw getMaxMutationsValidationException(maxRowUpserts);
    }
  }

  /**
   * If {@code false}, do NOT traverse this relationship.
   * <p>
   * If returns {@code true}, the caller is still responsible for ensuring that the current {@code relationship} is traversable.
   *
   * @return {@code true} if {@code relationship} should be traversed, {@code false} otherwise
   */
  abstract boolean shouldValidationTraverseRelationship(SupportsReadOnlyReplicatedRecordType sourceRecordType, ReadOnlyRecordRelationship relationship);

  abstract RecordMutationValidationException getMaxMutationsValidationException(int maxRowUpserts);

  void validateRelationships(SupportsReadOnlyReplicatedRecordType sourceRecordType, List<ReadOnlyRecordRelationship> relationships) {
    validateRelationships(sourceRecordType, relationships, new HashSet<>());
  }

  /**
   * Passing null validates only this one relationship and does not walk the target's
   * relationships.
   */
  void validateRelationship(String sourceRecordTypeUuid, ReadOnlyRecordRelationship relationship) {
    SupportsReadOnlyReplicatedRecordType sourceRecordType = recordTypeInfoLookup.getRecordTypeByUuid(sourceRecordTypeUuid);
    validateRelationship(sourceRecordType, relationship, null);
  }

  /**
   * Expects the caller to have already pushed a node and an edge for this relationship onto the
   * traversal path.
   */
  void validateUKSourceField(String sourceRecordTypeUuid, String sourceFieldUuid, ReadOnlyRecordRelationship relationship) {
    // NON_CASCADING relationships may point to a non-ID source field, so they are skipped here.
    if (relationship.getUpdateBehavior() == UpdateBehavior.NON_CASCADING) {
      return;
    }

    SupportsReadOnlyReplicatedRecordType sourceRecordType = recordTypeInfoLookup.getRecordTypeByUuid(sourceRecordTypeUuid);

    ReadOnlyRecordSourceField readOnlyRecordSourceField = validateAndGetField(sourceRecordType, sourceFieldUuid);

    if (!readOnlyRecordSourceField.getIsRecordId()) {
      // clean up before throwing exception
      traversalPath.popTraversalPathEdge();
      traversalPath.popTraversalPathNode();
      // The message uses the path after the pops, so the failing step is not part of it.
      throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_MISSING_UK_RELATIONSHIP_FIELD,
        traversalPath.toString());
    }
  }

  /**
   * The visited set is shared across the whole recursion. The stream is lazy, so UUIDs added while
   * recursing into an earlier relationship also filter out later ones in the same list.
   */
  private void validateRelationships(SupportsReadOnlyReplicatedRecordType sourceRecordType,
      List<ReadOnlyRecordRelationship> relationships, Set<String> visitedRelationshipUuids) {
    // Skip iterating through relationships already visited. This is necessary
    // to prevent infinite iteration in the case of bi-directional relationships.
    relationships.stream().filter(relationship -> !visitedRelationshipUuids.contains(relationship.getUuid()))
        .filter(relationship -> shouldValidationTraverseRelationship(sourceRecordType, relationship)).forEach(relationship -> {
          validateRelationship(sourceRecordType, relationship, visitedRelationshipUuids);
        });
  }

  /**
   * Validates a single relationship to determine if it can be traversed.
   *
   * @param sourceRecordType the record type instance which holds the relationship. It may not be the base record type. For. e.g. while validating B -&gt; C -&gt; D,
   *               C is the source of D.
   * @param relationship the relationship within the given {@code recordType} to validate
   * @param visitedRelationshipUuids the UUIDs of relationships already visited. Meant to be used to skip validation of
   *                                 relationship targets to prevent infinite iteration in case of bi-directional relationships. {@code null} may
   *                                 be used to skip validation of targets.
   */
  private void validateRelationship(SupportsReadOnlyReplicatedRecordType sourceRecordType,
      ReadOnlyRecordRelationship relationship, Set<String> visitedRelationshipUuids) {
    // A null set means a single-edge check with no recursion.
    boolean shouldValidateTargetRecordTypeRelationships = visitedRelationshipUuids != null;
    if (shouldValidateTargetRecordTypeRelationships) {
      // Marked before recursing, so a cycle that leads back here is skipped instead of looping
      // forever.
      visitedRelationshipUuids.add(relationship.getUuid());
    }

    // Set before any check so that an exception thrown below reports this relationship.
    currentRelationshipName = relationship.getRelationshipName();
    currentBaseRecordTypeName = sourceRecordType.getName();

    SupportsReadOnlyReplicatedRecordType targetRecordType = recordTypeInfoLookup.getRecordTypeByUuid(relationship.getTargetRecordTypeUuid());

    ReadOnlyRecordSourceField sourceField = validateAndGetField(sourceRecordType, relationship.getSourceRecordTypeFieldUuid());
    ReadOnlyRecordSourceField targetField = validateAndGetField(targetRecordType, relationship.getTargetRecordTypeFieldUuid());
    // A field type mismatch is reported before any uniqueness or ID-field rule is checked.
    if (!sourceField.getType().equals(targetField.getType())) {
      throw newRecordMutationValidationException(LoggingString.INVALID_RELATIONSHIP_SOURCE_AND_TARGET_MISMATCH);
    }

    RelationshipType relationshipType = relationship.getRelationshipType();
    validateRelationshipUniqueFields(relationshipType, sourceField, targetField);

    validateRelationshipSourceField(relationshipType, relationship, sourceField);

    if (shouldValidateTargetRecordTypeRelationships) {
      validateTargetRecordTypeRelationships(relationship, visitedRelationshipUuids);
    }
  }

  /**
   * Only a cascading 1:1 relationship with a non-ID source field fails. Cascading relationships of
   * other types and non-cascading ones pass.
   */
  private void validateRelationshipSourceField(RelationshipType relationshipType,
      ReadOnlyRecordRelationship relationship, ReadOnlyRecordSourceField sourceField) {
    // A cascading 1:1 relationship must have the record ID as its source field
    if (relationship.getUpdateBehavior() == UpdateBehavior.CASCADING && !sourceField.getIsRecordId()) {
      if (relationshipType == RelationshipType.ONE_TO_ONE) {
        throw newRecordMutationValidationException(LoggingString.INVALID_RELATIONSHIP_ONE_TO_ONE_SOURCE_FIELD);
      }
      return;
    }
  }

  /**
   * Required uniqueness by type: 1:M needs a unique source and a non-unique target, M:1 needs the
   * reverse, and 1:1 needs both unique. Any other relationship type is not checked here.
   */
  private void validateRelationshipUniqueFields(RelationshipType relationshipType,
      ReadOnlyRecordSourceField sourceField, ReadOnlyRecordSourceField targetField) {
    boolean isSourceFieldUnique = sourceField.getIsUnique();
    boolean isTargetFieldUnique = targetField.getIsUnique();
    if (RelationshipType.ONE_TO_MANY.equals(relationshipType) && (!isSourceFieldUnique || isTargetFieldUnique)) {
      throw newRecordMutationValidationException(LoggingString.INVALID_RELATIONSHIP_UNIQUENESS_INVALID_ONE_TO_MANY);
    }
    if (RelationshipType.MANY_TO_ONE.equals(relationshipType) && (isSourceFieldUnique || !isTargetFieldUnique)) {
      throw newRecordMutationValidationException(LoggingString.INVALID_RELATIONSHIP_UNIQUENESS_INVALID_MANY_TO_ONE);
    }
    if (RelationshipType.ONE_TO_ONE.equals(relationshipType) && (!isSourceFieldUnique || !isTargetFieldUnique)) {
      throw newRecordMutationValidationException(LoggingString.INVALID_RELATIONSHIP_UNIQUENESS_INVALID_ONE_TO_ONE);
    }
  }

  /**
   * A field UUID the record type does not have is reported as an invalid relationship, not as a
   * lookup failure.
   */
  private ReadOnlyRecordSourceField validateAndGetField(SupportsReadOnlyReplicatedRecordType recordType, String fieldUuid) {
    return (ReadOnlyRecordSourceField) recordType.getReadOnlyRecordFieldByUuid(fieldUuid)
      .orElseThrow(() -> newRecordMutationValidationException(LoggingString.INVALID_RECORD_TYPE_FIELD_MISSING));
  }

  private void validateTargetRecordTypeRelationships(ReadOnlyRecordRelationship relationship, Set<String> visitedRelationshipUuids) {
    TraversalRecordTypeInfo recordTypeInfo = recordTypeInfoLookup.getRecordTypeInfoByUuid(relationship.getTargetRecordTypeUuid(), true);
    validateRelationships(recordTypeInfo.getRecordType(), recordTypeInfo.getRecordRelationships(), visitedRelationshipUuids);
  }


  /**
   * The specific reason goes only to the debug log. The returned exception carries just the
   * generic code and the traversal path, and the caller must throw it.
   */
  private RecordMutationValidationException newRecordMutationValidationException(AllowedLoggingString debugMessage) {
    LOG.nonSensitive().debug(debugMessage);
    return new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_RELATIONSHIP, getTraversalPath());
  }

  String getTraversalPath() {
    return traversalPath.toString();
  }

  /**
   * Fixed messages that may be written to logs as non-sensitive text.
   */
  private enum LoggingString implements AllowedLoggingString {
    INVALID_RELATIONSHIP_SOURCE_AND_TARGET_MISMATCH(
        "Validation of record relationship: source and target field types don't match."),
    INVALID_RELATIONSHIP_ONE_TO_ONE_SOURCE_FIELD(
        "Validation of record relationship: 1:1 source field is not an ID."),
    INVALID_RELATIONSHIP_UNIQUENESS_INVALID_ONE_TO_MANY(
        "Validation of record relationship: 1:M source or target field uniqueness is invalid."),
    INVALID_RELATIONSHIP_UNIQUENESS_INVALID_MANY_TO_ONE(
        "Validation of record relationship: M:1 source or target field uniqueness is invalid."),
    INVALID_RELATIONSHIP_UNIQUENESS_INVALID_ONE_TO_ONE(
        "Validation of record relationship: 1:1 source or target field uniqueness is invalid."),
    INVALID_RECORD_TYPE_FIELD_MISSING(
        "Validation of record type: Field is missing."),
    ;

    private final String logMessage;

    LoggingString(String logMessage) {
      this.logMessage = logMessage;
    }

    @Override
    public String getNonSensitiveLogMessage() {
      return logMessage;
    }
  }
}
