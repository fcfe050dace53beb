/*
 * Runs the post-update replica reload and waits for it to finish. The replica metadata returned by
 * the bulk load is stored on the updated record type. If the load throws, for example on a
 * timeout, the base class catches it and refreshes the metadata from the metadata service instead.
 */
package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.domain.SupportsReplicatedRecordType;
import com.torneno.record.transaction.SpringTransactionContext;

public class SyncRecordTypeSynchronouslyAfterUpdateObserver extends SyncRecordTypeAfterUpdateObserverBase {

    public SyncRecordTypeSynchronouslyAfterUpdateObserver(SpringTransactionContext springTransactionContext,
                                                          ReplicaMetadataService replicaMetadataService,
                                                          RecordReplicaSchemaComparator recordReplicaSchemaComparator,
                                                          BulkLoadEnqueuerService bulkLoadEnqueuerService) {
        super(springTransactionContext, replicaMetadataService, recordReplicaSchemaComparator, bulkLoadEnqueuerService);
    }

    @Override
    protected void performReplicaLoad(SupportsReplicatedRecordType recordType, ReplicaLoadContext context) {
        ReplicaMetadata replicaMetadata = bulkLoadEnqueuerService.loadAllRecords(recordType, context);
        // Storing the returned metadata lets later code see the new replica state on this object
        // without reading it again.
        recordType.setReplicaMetadata(replicaMetadata);
    }
}
