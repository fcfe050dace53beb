package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Removes replica data, shadow views, attributes, metadata and relationship join indices for a
 * record type.
 */
public interface RecordTypeDataUnloader {

  /**
   * Remove attribute data for specified SOR.
   *
   * @param sor               Record source for which replica is being dropped.
   * @param replicaMetadata   Metadata of the replica being dropped.
   * @param fullDeletion      Whether this is to fully remove replica data or just drop last refresh data.
   */
  void unloadRecordDataFromReplica(SupportsReadOnlyReplicatedRecordType sor, ReadOnlyReplicaMetadata replicaMetadata,
      boolean fullDeletion);

  /**
   * Remove shadow view and attributes for specified replica.
   *
   * @param existingReplicaMetadata Existing replica metadata which will lead to deletion of shadow view and attrs.
   */
  void unloadShadowViewAndAttributesFromReplica(ReadOnlyReplicaMetadata existingReplicaMetadata);

  /**
   * Remove replica metadata that was created but also remove SOR specific attributes and view
   *
   * Clean up attribute data for specified SOR after its source was deleted entirely.
   *
   * @param unloadContext               Drop the live or the shadow replica
   * @param existingReplicaMetadata Existing replica metadata (attribute id, replica id) to be dropped.
   */
  void unloadRecordMetadataFromReplica(UnloadContext unloadContext, ReadOnlyReplicaMetadata existingReplicaMetadata);

  /**
   * Remove replica metadata that was created but also remove SOR specific attributes and view
   *
   * Clean up attribute data for specified SOR after its source was deleted entirely but avoid deleting the recordId.
   *
   * @param existingReplicaMetadata Existing replica metadata (attribute id, replica id) to be dropped.
   */
  void unloadRecordMetadataFromReplicaExceptRecordIdAttr(UnloadContext unloadContext, ReadOnlyReplicaMetadata existingReplicaMetadata);

  /**
   * Remove attribute data for specified replica attribute.
   *
   * @param qualifiedAttributeName Attribute for which data is being removed.
   * @return numberOfAttributesDeleted
   */
  AtomicInteger unloadAttributeDataFromReplica(String qualifiedAttributeName);

  /**
   * Remove relationship indices in the operational storage that are tied to the relationships of this record type
   *
   * @param newSor                        New version of the SOR with updated relationships.
   * @param existingReplicaMetadata       metadata of the older version of the SOR.
   */
  void removeOldRelationshipJoinIndices(SupportsReadOnlyReplicatedRecordType newSor,
      ReadOnlyReplicaMetadata existingReplicaMetadata);

  /**
   * Each constant pairs a trigger, sync or source write, with the replica it targets, shadow or
   * live.
   */
  enum UnloadContext {
    SYNC_SHADOW,
    SYNC_LIVE,
    SOURCE_WRITE_SHADOW,
    SOURCE_WRITE_LIVE
  }
}
