/*
 * Read-only lookups of replicated record types, by ID or UUID, one at a time or in bulk.
 */
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Collection;
import java.util.List;

/**
 * Methods for getting replicated record type data.
 */
public interface ReplicatedRecordTypeLookup {
  /**
   * Returns full definitions, while getAllReplicaEnabledUuids returns only their UUIDs.
   */
  @Deprecated
  List<SupportsReadOnlyReplicatedRecordType> getAllReplicaEnabled();

  List<String> getAllReplicaEnabledUuids();

  /**
   * Unlike the _readOnly single lookups, this declares no checked exceptions.
   */
  List<SupportsReadOnlyReplicatedRecordType> getAllByUuidsAsAdmin(Collection<String> uuids);

  /**
   * Single lookups declare checked exceptions for missing privileges and for an absent object, so
   * callers must handle both.
   */
  SupportsReadOnlyReplicatedRecordType getById_readOnly(Long recordTypeId) throws InsufficientPrivilegesException, ObjectNotFoundException;

  SupportsReadOnlyReplicatedRecordType getByUuid_readOnly(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * The bulk variants return a wildcard-typed list: callers can read elements as
   * SupportsReadOnlyReplicatedRecordType but cannot add to it.
   */
  List<? extends SupportsReadOnlyReplicatedRecordType> getByIds_readOnly(Collection<Long> recordTypeIds);

  List<? extends SupportsReadOnlyReplicatedRecordType> getByUuids_readOnly(Collection<String> recordTypeUuids);
}
