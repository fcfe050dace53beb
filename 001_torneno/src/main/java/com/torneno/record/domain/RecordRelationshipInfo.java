package com.torneno.record.domain;

import com.torneno.common.query.Criteria;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

/**
 * Represents basic information about a Relationship between two record types.
 */
public class RecordRelationshipInfo {
  private final SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition;
  private final SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition;
  private final ReadOnlyRecordRelationship recordRelationship;
  private final Criteria defaultFilters;

  /**
   * No null checks are done here, but hasValidJoinFields dereferences the relationship and both
   * record type definitions.
   */
  public RecordRelationshipInfo(SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition, SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
      ReadOnlyRecordRelationship recordRelationship, Criteria defaultFilters) {
    this.sourceRecordTypeDefinition = sourceRecordTypeDefinition;
    this.targetRecordTypeDefinition = targetRecordTypeDefinition;
    this.recordRelationship = recordRelationship;
    this.defaultFilters = defaultFilters;
  }

  /**
   * This cast is unchecked, so a wrong T fails only where the caller assigns the result.
   */
  @SuppressWarnings("unchecked")
  public <T extends SupportsReadOnlyReplicatedRecordType> T getTargetRecordType() {
    return (T) targetRecordTypeDefinition;
  }

  @SuppressWarnings("unchecked")
  public <T extends SupportsReadOnlyReplicatedRecordType> T getSourceRecordType() {
    return (T) sourceRecordTypeDefinition;
  }

  public ReadOnlyRecordRelationship getRecordRelationship() {
    return recordRelationship;
  }

  public Criteria getDefaultFilters () {
    return defaultFilters;
  }

  /**
   * Verifies if both join fields in a relationship exist on their corresponding record type.
   */
  public boolean hasValidJoinFields() {
    String sourceJoinField = recordRelationship.getSourceRecordTypeFieldUuid();
    String targetJoinField = recordRelationship.getTargetRecordTypeFieldUuid();
    // Both join fields must resolve. The target is not checked when the source field is missing.
    return isValidRecordField(sourceJoinField, sourceRecordTypeDefinition) &&
        isValidRecordField(targetJoinField, targetRecordTypeDefinition);
  }

  /**
   * Checks that the fieldUuid exists on the associated record type
   * @return true if the recordFieldUuid exists on the associated record type
   */
  private boolean isValidRecordField(String recordFieldUuid, SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    return recordTypeDefinition.getReadOnlyRecordFieldByUuid(recordFieldUuid).isPresent();
  }

}
