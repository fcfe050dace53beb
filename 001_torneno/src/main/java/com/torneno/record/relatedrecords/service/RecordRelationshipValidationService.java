package com.torneno.record.relatedrecords.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

/**
 * Validation service for relationship
 */
public interface RecordRelationshipValidationService {

  /**
   * Prevents delete of a record type if there are:
   * <br>
   * 1. relationships on that record type
   * <br>
   * AND
   * <br>
   * 2. relationships on another record type AND they target that record type
   * <br>
   * AND
   * <br>
   * 3. the current user does not have View Record Type permission on that another record type
   *
   * @throws InsufficientPrivilegesException if user does not have View Record Type permission
   * @return true if deleting the record type would not prompt a validation exception,
   * false otherwise
   */
  boolean isValidRelationship(
          SupportsReadOnlyReplicatedRecordType recordType,
          String recordTypeUuid,
          ReadOnlyRecordRelationship relationshipConfiguration
      ) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * Validates that a relationship is valid based on the unified design, namely
   * * relationship originates from a flat join field on the source record
   * * relationship matches the source field data type
   */
  boolean isValidRelationship(
      SupportsReadOnlyReplicatedRecordType sourceRecordType,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ReadOnlyRecordRelationship relationship
  );
}
