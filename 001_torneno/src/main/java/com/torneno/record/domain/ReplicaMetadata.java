package com.torneno.record.domain;

import com.torneno.record.data.recordloaders.ads.IdAndUuid;

import java.util.Set;

/**
 * Interface for ReplicaMetadata maintenance on collection record types. This 
 * contains any metadata about the collection replica that needs to be persisted. When
 * records are updated, the replica metadata may be also updated to reflect these changes.
 */
public interface ReplicaMetadata extends ReadOnlyReplicaMetadata {

  /**
   * Setter for ID of this entity (which is basically a replica instance; could
   * represent either a live or shadow).
   */
  void setId(Long id);

  /**
   * Setter for {@code recordTypeUuid} wherein this {@link ReplicaMetadata} instance represents
   * metadata for a specific replica.
   */
  void setRecordTypeUuid(String uuid);

  /**
   * Setter for the metadata attributes model as a string; we use this for persistence.
   */
  void setAttributesMetadata(String attributesMetadata);

  /**
   * Gets the metadata attributes as a pojo; we use getAttributesString to get the
   * actual comma delimited string representing the attributes metadata.
   *
   * Important: Callees of this method should be mindful of non-persisted sets that must be set
   * from this pojo before setAttributeMetadata() is called on this Replica Metadata instance.
   *
   * For concrete replica tables, this means isLiveAdsAttributeUuid and custom IDs.
   *
   * For shadow replica tables, this is only custom IDs.
   */
  ReplicaAttributesMetadata getAttributesMetadataAsPojo();

  /**
   * Setter for the metadata attributes model pojo; we use get/set Attributes to replace 
   * an instance of {@code RecordReplicaAttributesMetadata} which uniquely has information
   * about the metadata of the UUIDs and the corresponding ADS metadata for those fields in
   * a replica table.
   */
  void setAttributesMetadata(ReplicaAttributesMetadata copy);

  /**
   * Sets the metadata attributes model as a string; we use this for persistence.
   */
  void setShadowAttributesMetadata(String shadowAttributesMetadata);

  /**
   * Gets the metadata attributes as a pojo; we use setShadowAttributesString to set the
   * actual comma delimited string representing the attributes metadata.
   */
  ReplicaAttributesMetadata getShadowAttributesMetadataAsPojo();

  /**
   * Setter for the metadata attributes model pojo; we use set/get Attributes to replace 
   * an instance of {@code RecordReplicaAttributesMetadata} which uniquely has information
   * about the metadata of the UUIDs and the corresponding ADS metadata for those fields in
   * a replica table.
   */
  void setShadowAttributesMetadata(ReplicaAttributesMetadata copy);

  /**
   * Setter time at which replica was last updated in milliseconds.
   */
  void setReplicaLastUpdatedMs(Long replicaLastUpdatedMs);

  /**
   * Sets how long the last RecordDataSync Job took, in ms.
   */
  void setLastLoadDurationMs(Long lastLoadDurationMs);

  /**
   * Setter for UUID sets the UUID of the normal view that this instance represents.
   */
  void setReplicaViewUuid(String replicaViewUuid);

  /**
   * Setter for UUID sets the UUID of the shadow view that this instance represents.
   */
  void setShadowReplicaViewUuid(String shadowReplicaViewUuid);

  /**
   * Setter for the replica UUID of the replica to which this instance of replica metadata belongs.
   */
  void setSecurityPolicyUuid(String securityPolicyUuid);

  /**
   * Setter for the entity Id of the entity managed replica that currently updates this replica. Value
   * will be null when no entity managed replica is updating this replica.
   */
  void setDetectLoadRunningEntityId(Long detectLoadRunningEntityId);

  /**
   * Setter for the entity Uuid of the entity managed replica that currently updates this replica. Value
   * will be null when no entity managed replica is updating this replica.
   */
  void setDetectLoadRunningEntityUuid(String detectLoadRunningEntityUuid);

  /**
   * Sets {@code detectLoadRunningEntityId} and {@code detectLoadRunningEntityUuid} based on a persisted IdAndUuid.
   */
  void setDetectLoadRunningEntityIdAndUuid(IdAndUuid detectLoadRunningEntityIdAndUuid);

  /**
   * Setter for UUID of ADS attribute managed by this replica that identifies primary keys currently updated by the last sync job.
   */
  void setUpdatedPrimaryKeysAttributeUuid(String entityUuid);

  /**
   * Getter for a set of all schema objects' uuids represented in the replica.
   */
  Set<String> getAllSchemaObjectUuids();

  /**
   * Resets the replicaMetadata pojo for reuse
   */
  void reset();
}
