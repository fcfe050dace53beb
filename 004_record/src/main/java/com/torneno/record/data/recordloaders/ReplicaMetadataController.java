package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricTimer;

/**
 * This interface coordinates all replica metadata related actions.
 *
 * The goal of the replica metadata controller is to reduce complexity of managing multiple data access calls
 * into the replica metadata store via the replica metadata service.
 *
 * Replica metadata controller will be responsible for controlling replica metadata attributes
 * and ensuring consistency between replica metadata records and ADS views (shadow and live) for a given SOR.
 */
public interface ReplicaMetadataController {

  /**
   * Drop a replica metadata but don't drop the live or shadow replica from ADS.
   * Additionally publish event.
   *
   * @param replicaMetadata Replica metadata for which replica is being dropped.
   * @param sor SOR for which replica is being dropped.
   */
  void invalidateReplicaMetadataAndPublish(ReplicaMetadata replicaMetadata, SupportsReadOnlyReplicatedRecordType sor);

  /**
   * Drop a replica metadata but don't drop the live or shadow replica from ADS.
   *
   * @param unloadContext Drop the live or the shadow replica.
   * @param existingReplicaMetadata Existing replica metadata.
   * @param sor SOR for which replica is being dropped.
   */
  void invalidateReplicaMetadataWithoutPublish(RecordTypeDataUnloader.UnloadContext unloadContext,
      ReplicaMetadata existingReplicaMetadata, SupportsReadOnlyReplicatedRecordType sor);

  /**
   * Activate the loaded shadow replica (by making data live), wait for replica to become valid,
   * clean up old replica and replica metadata, publish activation, and update replica metadata and replica schema.
   *
   * @param batchSize                 Batch size used to divide elements for OPS.
   * @param refreshedReplicaMetadata  Current replica metadata used for updating replica metadata fields.
   * @param replicaMetadata           Replica metadata record that was pointing at the replica that was just loaded and activated.
   * @param sor                       Replica source for which replica metadata is being activated.
   * @param timer                     Metrics timer.
   * @param setVersionTime            Time when the set version recognized this record type to look at its relationships
   */
  void activateReplicaMetadata(double batchSize, ReplicaMetadata refreshedReplicaMetadata,
      ReadOnlyReplicaMetadata replicaMetadata, SupportsReadOnlyReplicatedRecordType sor,
      RecordReplicaLoadMetricTimer timer, Long setVersionTime);
}
