package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.concurrent.ExecutionException;

/**
 * processUpdatedPrimaryKeys can block, so callers must handle InterruptedException and
 * ExecutionException.
 */
public interface RecordTypeIdLoader {

  /**
   * Return write transaction that should be used when processing the source data.
   *
   * @param sourceId Source associated with the data
   * @return {@link ReplicaTransaction} Replica transaction wrapper that should be used for processing the source
   */
  ReplicaTransaction createReplicaTransaction(String sourceId);

  /**
   * Process primary keys that were updated on the source.
   *
   * @param pendingReplicaMetadata    Current {@link ReplicaMetadata} used for all replica metadata updates
   * @param sor                       {@link SupportsReadOnlyReplicatedRecordType} SOR record type that should be loaded
   * @param replicaLoadContext        Replica loading context object (not yet updated)
   */
  void processUpdatedPrimaryKeys(ReplicaMetadata pendingReplicaMetadata,
      SupportsReadOnlyReplicatedRecordType sor, ReplicaLoadContext replicaLoadContext)
      throws InterruptedException, ExecutionException;
}
