package com.torneno.record.data.recordloaders;

import com.appian.data.client.TxResult;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.metrics.RecordReplicaLoadMetricTimer;

/**
 * Responds to events that occur during replica loading in from SOR.
 */
public interface RecordReplicaLoadPhaseManager {

  /**
   * Called at the start of the replica load process. May be used to initialize the replica metadata fields.
   *
   * @param replicaMetadata {@link ReplicaMetadata}, the replica being loaded
   */
  void signalLoadStart(ReplicaMetadata replicaMetadata, TxResult tx);

  /**
   * Called at the end of a schema creation, which most likely occurs at the end of a full replica refresh, or
   * when a schema change occurs while data is still being loaded.
   *
   * @param replicaMetadataWithUpdatedSchema {@link ReadOnlyReplicaMetadata}, replica with updated schema
   * @param pendingReplicaMetadata           {@link ReplicaMetadata}, the replica being loaded
   * @param timer                            {@link RecordReplicaLoadMetricTimer}, timer for metrics
   */
  void signalEndOfSchemaCreation(ReadOnlyReplicaMetadata replicaMetadataWithUpdatedSchema,
      ReplicaMetadata pendingReplicaMetadata, RecordReplicaLoadMetricTimer timer);

  /**
   * Called at the end of a replica batch load, which may occur many times during the course of a full load.
   *
   * @param replicaMetadataWithUpdatedSchema {@link ReadOnlyReplicaMetadata}, replica with updated schema
   * @param pendingReplicaMetadata           {@link ReplicaMetadata}, the replica being loaded
   */
  void signalEndOfLoadingBatches(ReadOnlyReplicaMetadata replicaMetadataWithUpdatedSchema,
      ReplicaMetadata pendingReplicaMetadata);

  /**
   * Called when record instance primary keys have been updated on the source during a full replica load.
   *
   * @param updatedAdsReplicaMetadata {@link ReplicaMetadata}, the replica being loaded
   */
  void signalEndOfLoadingUpdatedPrimaryKeys(ReplicaMetadata updatedAdsReplicaMetadata);

}
