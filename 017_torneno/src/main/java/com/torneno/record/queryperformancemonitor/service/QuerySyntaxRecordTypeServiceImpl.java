/*
 * Resolves a record type uuid to its full definition for the query performance monitor. Every
 * expected failure becomes an empty Optional, so callers can carry on without the record type.
 */
package com.torneno.record.queryperformancemonitor.service;

import java.util.Optional;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicatedRecordTypeLookup;

/**
 * Looks up the record type that a stored query ran on, as the current user may see it: empty when
 * there is no such record type or the user may not read it.
 */
public class QuerySyntaxRecordTypeServiceImpl implements QuerySyntaxRecordTypeService {
  private final ReplicatedRecordTypeLookup recordTypeLookup;

  public QuerySyntaxRecordTypeServiceImpl(ReplicatedRecordTypeLookup recordTypeLookup) {
    this.recordTypeLookup = recordTypeLookup;
  }

  @Override
  public Optional<ReadOnlyRecordTypeDefinition> getRecordTypeDefinitionByUuid(String recordTypeUuid) {
    // A null uuid is answered without a lookup.
    if (recordTypeUuid == null) {
      return Optional.empty();
    }
    try {
      SupportsReadOnlyReplicatedRecordType recordType = recordTypeLookup.getByUuid_readOnly(recordTypeUuid);
      // A record type that is not a ReadOnlyRecordTypeDefinition also counts as absent.
      return recordType instanceof ReadOnlyRecordTypeDefinition ? Optional.of((ReadOnlyRecordTypeDefinition) recordType)
          : Optional.empty();
    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
      // Only these two lookup failures are absorbed; any other exception still propagates.
      return Optional.empty();
    }
  }
}
