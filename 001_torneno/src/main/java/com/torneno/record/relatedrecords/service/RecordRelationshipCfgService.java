package com.torneno.record.relatedrecords.service;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service for interacting with configured relationships
 */
public interface RecordRelationshipCfgService extends RecordRelationshipLookup {
  /**
   * Gets a count of the number of relationships defined
   */
  long count();

  /**
   * Gets all relationships
   */
  List<ReadOnlyRecordRelationship> getAll();

  /**
   * Gets all valid relationships corresponding to the list of ids
   * Does not return an exception if IDs are invalid, just does not return those values.
   *
   * @param relationshipIds ids for relationships that we want to get
   * @return Iterable of relationship objects
   */
  Iterable<ReadOnlyRecordRelationship> get(Set<Long> relationshipIds);

  /**
   * Gets all valid relationships corresponding to a set of Strings
   *
   * @param relationshipUuids set of uuid Strings for relationships to look up
   * @return Iterable of relationship objects
   */
  Iterable<ReadOnlyRecordRelationship> getByUuids(Set<String> relationshipUuids);
  
  /**
   * @return a map with Long IDs paired to Strings
   * @param ids the IDs that must have a value in the map. Implementations may disallow having some or all of these IDs be unpaired
   */
  Map<Long, String> getUuidsFromIds(Long[] ids);

  /**
   * @return a map with String UUIDs paired to Longs
   * @param uuids the UUIDs that must have a value in the map. Implementations may disallow having some or all of these UUIDs be unpaired
   */
  Map<String, Long> getIdsFromUuids(String[] uuids);

  /**
   * Returns existing relationships that have recordTypeUuid as their targets
   *
   * @param recordTypeUuid the uuid of the record type as target for the relationship
   * @return the relationships that target recordTypeUuid
   */
  List<ReadOnlyRecordRelationship> getRelationshipsWithTargetRecordType(String recordTypeUuid);

  /**
   * Returns all existing relationships that have recordTypeUuid as their targets
   *
   * @param recordTypeUuid the uuid of the record type as target for the relationship
   * @return all existing relationships that have recordTypeUuid as their targets
   */
  List<ReadOnlyRecordRelationship> getAllRelationshipsWithTargetRecordType(String recordTypeUuid);

  /**
   * Returns a {@link RelationshipType} defined by its UUID, or null if no such
   * type exists.
   */
  RelationshipType getRelationshipTypeByUuid(String uuid);
}
