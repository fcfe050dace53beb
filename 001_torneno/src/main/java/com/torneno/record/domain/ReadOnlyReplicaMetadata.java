package com.torneno.record.domain;

import com.torneno.record.data.recordloaders.ads.IdAndUuid;
import com.google.common.collect.ImmutableSet;

/**
 * Read only interface for ReplicaMetadata maintenance on collection record types. This 
 * contains any metadata about the collection replica that needs to be persisted. When
 * records are updated, the replica metadata may be also updated to reflect these changes.
 */
public interface ReadOnlyReplicaMetadata {

  /**
   * Gets the metadata attributes pojo copy; we use getAttributesString to get the
   * actual comma delimited string representing the attributes metadata.
   *
   * For best performance, use this accessor instead of getAttributesAsPojo if you are not going to
   * be able to get an editable copy.
   */
  ReadOnlyRecordReplicaAttributesMetadata getAttributesMetadataAsPojoReadOnly();

  /**
   * Gets the metadata attributes pojo copy; we use getAttributesString to get the
   * actual comma delimited string representing the shadow attributes metadata.
   *
   * For best performance, use this accessor instead of getShadowAttributesAsPojo if you are not going to
   * be able to get an editable copy.
   */
  ReadOnlyRecordReplicaAttributesMetadata getShadowAttributesMetadataAsPojoReadOnly();

  /**
   * Getter for ID of this entity (which is basically a replica instance; could
   * represent either a live or shadow).
   */
  Long getId();

  /**
   * Getter for {@code recordTypeUuid} wherein this {@link ReadOnlyReplicaMetadata} instance represents
   * metadata for a specific replica.
   */
  String getRecordTypeUuid();

  /**
   * Getter for UUID of normal view that this instance represents.
   */
  String getReplicaViewUuid();

  /**
   * Getter for the comma delimited representation of the normal replica (the live version)
   * attributes metadata.
   */
  String getAttributesMetadata();

  /**
   * Getter for the comma delimited representation of the shadow replica
   * attributes metadata. This may be {@code null}.
   */
  String getShadowAttributesMetadata();

  /**
   * Getter for time at which replica was last updated in milliseconds.
   */
  Long getReplicaLastUpdatedMs();

  /**
   * Returns how long the last RecordDataSync Job took, in ms.
   */
  Long getLastLoadDurationMs();

  /**
   * Getter for UUID of shadow view that this instance represents. This may be {@code null}.
   */
  String getShadowReplicaViewUuid();

  /**
   * Getter for the replica UUID of the replica to which this instance of replica metadata belongs.
   */
  String getSecurityPolicyUuid();

  /**
   * Getter for the entity ID of the entity managed replica that currently updates this replica. This may be {@code null}
   * if a replica isn't currently being updated by any entity.
   */
  Long getDetectLoadRunningEntityId();

  /**
   * Getter for the entity uuid of the entity managed replica that currently updates this replica. This may be {@code null}
   * if a replica isn't currently being updated by any entity.
   */
  String getDetectLoadRunningEntityUuid();

  /**
   * Returns the persisted {@link IdAndUuid} equivalent of {@code detectLoadRunningEntityId} and {@code detectLoadRunningEntityUuid}.
   */
  IdAndUuid getDetectLoadRunningEntityIdAndUuid();

  /**
   * Getter for UUID of ADS attribute managed by this replica that identifies primary keys currently updated by the last sync job.
   */
  String getUpdatedPrimaryKeysAttributeUuid();

  /**
   * Getter for an immutable set of all schema object uuids represented in this replica.
   */
  ImmutableSet<String> getAllSchemaObjectUuidsReadOnly();

  /**
   * Gets the UUID of the custom Record ID field on the replicated table.
   */
  String getRecordIdAdsAttributeUuid();

  /**
   * Creates an editable copy (i.e., POJO) of this instance.
   */
  ReplicaMetadata createEditableCopy();
}
