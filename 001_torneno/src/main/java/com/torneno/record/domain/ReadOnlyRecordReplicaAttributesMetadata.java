package com.torneno.record.domain;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;

/**
 *
 * This interface is for all attributes metadata in a replica that describes how each
 * field on a record type maps to columns a replica view.
 * 
 */
public interface ReadOnlyRecordReplicaAttributesMetadata {
  /**
   * Getter for a copy of the metadata list.
   */
  ImmutableList<? extends ReadOnlyRecordFieldAdsMetadata> getRecordFieldAdsMetadataListReadOnly();

  /**
   * Gets the UUID of the {@code isLive} ADS attribute for the replicated table.
   */
  String getIsLiveAdsAttributeUuid();

  /**
   * Gets a list of the UUIDs of all custom ID fields on the replicated table.
   */
  ImmutableList<String> getCustomIdAttrsAdsUuids();

  /**
   * Gets the UUID of the custom Record ID field on the replicated table. Empty if no custom ID.
   */
  Optional<String> getRecordIdAdsAttributeUuid();

  /**
   * Gets the ADS column UUID associated with the given record field.
   */
  String getAdsUuidByFieldUuid(String recordTypeFieldUuid);

  /**
   * Getter for ALL ADS uuids represented in this replica.
   */
  ImmutableCollection<String> getAllAdsUuids();

  /**
   * Getter for a map of record field uuids to their corresponding schema object uuid.
   */
  ImmutableMap<String, String> getRecordFieldUuidToAdsUuidMap();

}
