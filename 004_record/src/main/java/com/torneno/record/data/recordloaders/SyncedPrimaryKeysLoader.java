package com.torneno.record.data.recordloaders;

import com.appian.data.client.Reservation;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.concurrent.ExecutionException;

/**
 * Provides methods to load and process the updated primary keys for a record type
 */
public interface SyncedPrimaryKeysLoader {

  /**
   * Process the updated primary keys for the specified record type
   *
   * @param recordType the record type to process updated primary keys for
   * @param replicaLoadContext context related to the replica load
   */
  void processUpdatedPrimaryKeys(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadContext replicaLoadContext) throws InterruptedException, ExecutionException;

  /**
   * Creates a new transaction for synchronizing updated primary keys
   */
  SyncTransaction createSyncTransaction(String recordTypeUuid, Reservation reservation);
}
