package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.domain.SupportsReplicatedRecordType;

/**
 * Tells whether a record type's replica schema still matches its source configuration.
 */
public interface RecordReplicaSchemaComparator {
  /** Compares the record type with its persisted version. */
  boolean isReplicaSchemaCurrent(SupportsReplicatedRecordType recordType) throws InsufficientPrivilegesException;

  /** Compares the record type with the given persisted version. */
  boolean isReplicaSchemaCurrent(SupportsReplicatedRecordType recordType, SupportsReplicatedRecordType persistedRecordType);
}
