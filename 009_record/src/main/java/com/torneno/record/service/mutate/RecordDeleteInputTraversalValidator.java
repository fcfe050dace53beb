/*
 * Supplies the delete-specific rules for the shared record input traversal validator: which
 * relationships validation follows, which error reports too many rows, and how the current
 * traversal path is named. RecordDeleteInputTraversal also calls shouldTraverseOneToMany in its
 * own relationship filter, so mutation generation and validation apply the same one-to-many rule.
 */
package com.torneno.record.service.mutate;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.service.mutate.traversalpath.TraversalPath;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

public class RecordDeleteInputTraversalValidator extends RecordInputTraversalValidator {

  /**
   * Kept here to resolve target record types for the relationship checks; the superclass receives
   * the same instance.
   */
  final TraversalRecordTypeInfoLookup recordTypeInfoLookup;

  RecordDeleteInputTraversalValidator(
      TraversalPath traversalPath,
      TraversalRecordTypeInfoLookup recordTypeInfoLookup,
      SyncConfig syncConfig,
      boolean enableUkFkCascadingRelationships) {
    super(traversalPath, recordTypeInfoLookup, syncConfig, enableUkFkCascadingRelationships);
    this.recordTypeInfoLookup = recordTypeInfoLookup;
  }

  @Override
  RecordMutationValidationException getMaxMutationsValidationException(int maxRowUpserts) {
    return new RecordMutationValidationException(
        ErrorCode.RECORD_DELETE_INPUT_TOO_MANY_ROWS,
        maxRowUpserts);
  }

  @Override
  boolean shouldValidationTraverseRelationship(SupportsReadOnlyReplicatedRecordType sourceRecordType, ReadOnlyRecordRelationship relationship) {
    RelationshipType relationshipType = relationship.getRelationshipType();
    SupportsReadOnlyReplicatedRecordType targetRecordType = recordTypeInfoLookup.getRecordTypeInfoByUuid(relationship.getTargetRecordTypeUuid(), false).getRecordType();

    Optional<ReadOnlyRecordSourceField> sourceFieldOpt = sourceRecordType.getReadOnlyRecordFieldByUuid(relationship.getSourceRecordTypeFieldUuid());
    // We just need to check if the target source is writable, since we just want to run the delete on the target source
    if (!recordTypeInfoLookup.isSourceWritable(targetRecordType)) {
      return false;
    }
    if (relationshipType == RelationshipType.ONE_TO_MANY) {
      return shouldTraverseOneToMany(sourceRecordType, relationship);
    } else if (relationshipType == RelationshipType.MANY_TO_ONE) {
      return false;
    } else {
      // any other relationship type is handled as one-to-one
      Optional<ReadOnlyRecordSourceField> targetFieldOpt = targetRecordType.getReadOnlyRecordFieldByUuid(relationship.getTargetRecordTypeFieldUuid());
      if (!sourceFieldOpt.isPresent() || !targetFieldOpt.isPresent()) {
        return false;
      }

      OneToOneJoinFieldType oneToOneJoinFieldType = OneToOneJoinFieldType.getOneToOneJoinFieldType(sourceFieldOpt.get(), targetFieldOpt.get());
      return OneToOneJoinFieldType.treatLikeOneToMany(oneToOneJoinFieldType);
    }
  }

  /**
   * One-to-many relationships are traversed when UK-FK cascading is enabled, or when the relationship's source
   * field is the record id field of the given record type.
   */
  boolean shouldTraverseOneToMany(SupportsReadOnlyReplicatedRecordType recordType, ReadOnlyRecordRelationship relationship) {
    ReadOnlyRecordSourceField recordIdSourceField = recordType.getRecordIdSourceField();
    // The relationship's source field UUID is compared with the record id field's UUID, so with
    // the flag off a relationship starting from any other field is skipped.
    return enableUkFkCascadingRelationships || relationship.getSourceRecordTypeFieldUuid().equals(recordIdSourceField.getUuid());
  }

  @Override
  String getTraversalPath() {
    // Formats as base record type name, a dot, then relationship name, using the values the
    // superclass currently holds.
    return String.format("%s.%s", currentBaseRecordTypeName, currentRelationshipName);
  }
}
