/*
 * Read-side service for record relationship configurations. It delegates storage access to the DAO
 * and record type visibility checks to the replicated record type lookup. Most queries pass
 * straight to the DAO, casting results to the read-only interface and collecting them into new
 * lists. getRelationshipsWithTargetRecordType adds a permission step: it resolves the target type
 * through the lookup and gathers the source type IDs of the DAO's relationships. It then asks the
 * lookup which of those IDs it returns and keeps only relationships whose source and target are
 * both among them. getAllRelationshipsWithTargetRecordType returns the same DAO result without
 * that step.
 */
package com.torneno.record.relatedrecords.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.persistence.RecordRelationshipCfgDao;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public class RecordRelationshipCfgServiceImpl implements RecordRelationshipCfgService {

  private final RecordRelationshipCfgDao relationshipCfgDao;
  private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;

  public RecordRelationshipCfgServiceImpl(RecordRelationshipCfgDao relationshipCfgDao,
      ReplicatedRecordTypeLookup replicatedRecordTypeLookup) {
    this.relationshipCfgDao = relationshipCfgDao;
    this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
  }

  @Override
  @Transactional(readOnly = true)
  public long count() {
    return relationshipCfgDao.count();
  }

  @Override
  @Transactional(readOnly = true)
  public List<ReadOnlyRecordRelationship> getAll() {
    // Each DAO element is cast to ReadOnlyRecordRelationship; an element of any other type would
    // throw ClassCastException here.
    return relationshipCfgDao.getAll().stream()
        .map(ReadOnlyRecordRelationship.class::cast)
        .collect(Collectors.toList());
  }

  @Override
  @Transactional(readOnly = true)
  public Iterable<ReadOnlyRecordRelationship> get(Set<Long> uniqueIds) {
    return relationshipCfgDao.get(uniqueIds).stream()
        .map(ReadOnlyRecordRelationship.class::cast)
        .collect(Collectors.toList());
  }

  @Override
  @Transactional(readOnly = true)
  public Iterable<ReadOnlyRecordRelationship> getByUuids(Set<String> uuids) {
    return relationshipCfgDao.getByUuids(uuids).stream()
        .map(ReadOnlyRecordRelationship.class::cast)
        .collect(Collectors.toList());
  }

  @Override
  @Transactional(readOnly = true)
  public Map<Long, String> getUuidsFromIds(Long... recordRelationshipIds) {
    return relationshipCfgDao.getUuidsFromIds(recordRelationshipIds);
  }

  @Override
  @Transactional(readOnly = true)
  public Map<String, Long> getIdsFromUuids(String[] recordRelationshipUuids) {
    return relationshipCfgDao.getIdsFromUuids(recordRelationshipUuids);
  }

  /** Gets all the record relationships targeting a record type that you have permission to see.
   *
   * @param targetRecordTypeUuid the UUID of the target record type
   * @return the list of record relationships
   */
  @Override
  @Transactional
  public List<ReadOnlyRecordRelationship> getRelationshipsWithTargetRecordType(
      String targetRecordTypeUuid) {
    final SupportsReadOnlyReplicatedRecordType replicatedRecordType;
    // Either exception from the lookup ends the method with an empty, immutable list before the
    // DAO is queried.
    try {
      replicatedRecordType = replicatedRecordTypeLookup.getByUuid_readOnly(targetRecordTypeUuid);
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      // If you can't see the target record type or it can't be found then you can't have any relationships targeting it.
      return Collections.emptyList();
    }
    final Long targetRecordTypeId = replicatedRecordType.getId();
    final List<ReadOnlyRecordRelationship> relationships = relationshipCfgDao.getRelationshipsWithTargetRecordType(targetRecordTypeUuid);
    final Set<Long> recordTypeIds = relationships.stream()
        .map(ReadOnlyRecordRelationship::getSourceRecordTypeId)
        .collect(Collectors.toSet());
    // The target ID joins the lookup set so that a single getByIds_readOnly call checks the target
    // too; a relationship whose source is the target itself adds nothing new, as the set drops
    // duplicates.
    recordTypeIds.add(targetRecordTypeId);
    final Set<Long> recordTypeIdsWithPermission = replicatedRecordTypeLookup.getByIds_readOnly(recordTypeIds).stream()
        .map(SupportsReadOnlyReplicatedRecordType::getId)
        .collect(Collectors.toSet());
    // A relationship survives only if the lookup returned both its source ID and the target ID.
    // Example: relationships from types 1 and 2 to target 5, with the lookup returning IDs 1 and
    // 5, leave only the relationship from type 1.
    return relationships.stream()
        .filter(relationship -> recordTypeIdsWithPermission.containsAll(ImmutableList.of(relationship.getSourceRecordTypeId(), targetRecordTypeId)))
        .collect(Collectors.toList());
  }

  /** Gets all the record relationships targeting a record type without filtering out for user's permission.
   *
   * @param targetRecordTypeUuid the UUID of the target record type
   * @return the list of record relationships
   */
  @Override
  @Transactional
  public List<ReadOnlyRecordRelationship> getAllRelationshipsWithTargetRecordType(
      String targetRecordTypeUuid) {
    return relationshipCfgDao.getRelationshipsWithTargetRecordType(targetRecordTypeUuid);
  }

  @Override
  @Transactional
  public RelationshipType getRelationshipTypeByUuid(String relationshipUuid) {
    ReadOnlyRecordRelationship relationship = relationshipCfgDao.getRelationshipByUuid(relationshipUuid);
    // A missing relationship gives null rather than an exception, so callers must check the
    // result.
    return relationship == null ? null : relationship.getRelationshipType();
  }

  @Override
  @Transactional
  public List<Long> getIdsOfRecordTypesWithRelationships() {
    return relationshipCfgDao.getIdsOfRecordTypesWithRelationships();
  }
}
