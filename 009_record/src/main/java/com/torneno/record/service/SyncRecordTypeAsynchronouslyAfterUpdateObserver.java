/*
 * Runs the post-update replica reload without waiting for it: the full load is handed to the bulk
 * enqueuer's asynchronous method. The record type's replica metadata is left as it was, so only
 * errors thrown while enqueuing reach the base class's error handling.
 */
package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReplicatedRecordType;
import com.torneno.record.transaction.SpringTransactionContext;

public class SyncRecordTypeAsynchronouslyAfterUpdateObserver extends SyncRecordTypeAfterUpdateObserverBase {

    public SyncRecordTypeAsynchronouslyAfterUpdateObserver(SpringTransactionContext springTransactionContext,
                                                           ReplicaMetadataService replicaMetadataService,
                                                           RecordReplicaSchemaComparator recordReplicaSchemaComparator,
                                                           BulkLoadEnqueuerService bulkLoadEnqueuerService) {
        super(springTransactionContext, replicaMetadataService, recordReplicaSchemaComparator, bulkLoadEnqueuerService);
    }

    @Override
    protected void performReplicaLoad(SupportsReplicatedRecordType recordType, ReplicaLoadContext context) {
        // Nothing is returned, so the caller's record type does not see the load's result.
        bulkLoadEnqueuerService.loadAllRecordsAsync(recordType, context);
    }
}
