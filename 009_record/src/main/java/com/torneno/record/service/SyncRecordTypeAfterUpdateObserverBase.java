/*
 * After a record type is updated, decides whether its replica must be reloaded and, if so, defers
 * the reload until after the surrounding Spring transaction commits. The deferred callback builds
 * a context with cause DESIGNER_SAVE and hands it to the subclass's performReplicaLoad. The
 * outcome of the most recent decision is kept in an instance flag that wasSyncTriggered exposes.
 * Exceptions from the load are logged and the record type's replica metadata is reloaded from the
 * metadata service instead of being propagated.
 */
package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReplicatedRecordType;
import com.torneno.record.transaction.SpringTransactionContext;

import org.apache.log4j.Logger;

public abstract class SyncRecordTypeAfterUpdateObserverBase implements RecordTypeAfterUpdateObserver {
    private static final Logger LOG = Logger.getLogger(SyncRecordTypeAfterUpdateObserverBase.class);

    private final SpringTransactionContext springTransactionContext;
    private final ReplicaMetadataService replicaMetadataService;
    private final RecordReplicaSchemaComparator recordReplicaSchemaComparator;
    protected final BulkLoadEnqueuerService bulkLoadEnqueuerService;
    /**
     * Each call to updated overwrites this flag, so it reflects only the latest update seen by
     * this instance.
     */
    private boolean needsSyncTriggered = false;

    protected SyncRecordTypeAfterUpdateObserverBase(SpringTransactionContext springTransactionContext,
                                                    ReplicaMetadataService replicaMetadataService,
                                                    RecordReplicaSchemaComparator recordReplicaSchemaComparator,
                                                    BulkLoadEnqueuerService bulkLoadEnqueuerService) {
        this.springTransactionContext = springTransactionContext;
        this.replicaMetadataService = replicaMetadataService;
        this.recordReplicaSchemaComparator = recordReplicaSchemaComparator;
        this.bulkLoadEnqueuerService = bulkLoadEnqueuerService;
    }

    public boolean wasSyncTriggered() {
        return needsSyncTriggered;
    }

    public void updated(SupportsReplicatedRecordType beforeUpdateRecordType, SupportsReplicatedRecordType afterUpdateRecordType, boolean isMigration) {
        this.needsSyncTriggered = needsReplicaLoad(beforeUpdateRecordType, afterUpdateRecordType, isMigration);
        if (needsSyncTriggered) {
            // The load is registered rather than run, so it starts only after the transaction
            // commits and can read the saved record type.
            springTransactionContext.registerAfterCommit(() -> {
                loadAllReplicatedRecords(afterUpdateRecordType);
            });
        }
    }

    protected abstract void performReplicaLoad(SupportsReplicatedRecordType recordType, ReplicaLoadContext context);

    // A replica load is needed only if we aren't in a migration and the new record type has replication enabled,
    // and either the replica is not valid or its schema is not current.
    private boolean needsReplicaLoad(SupportsReplicatedRecordType beforeUpdateRecordType, SupportsReplicatedRecordType afterUpdateRecordType, boolean isMigration) {
        // The migration flag and the replica-enabled flag are checked before any replica metadata
        // or schema comparison is done.
        if (isMigration || !afterUpdateRecordType.getIsReplicaEnabled()) return false;

        return (!replicaMetadataService.isReplicaValid(afterUpdateRecordType.getReplicaMetadata()) ||
               (!recordReplicaSchemaComparator.isReplicaSchemaCurrent(beforeUpdateRecordType, afterUpdateRecordType)));
    }

    private void loadAllReplicatedRecords(SupportsReplicatedRecordType recordType) {
        try {
            ReplicaLoadContext context = ReplicaLoadContext.buildWithCause(ReplicaLoadCause.DESIGNER_SAVE);
            performReplicaLoad(recordType, context);
        }
        catch (Exception ex) {
            // After a failure, the record type's metadata is reloaded from the metadata service.
            // Otherwise, in the synchronous subclass, it would keep the value it had before the
            // failed load.
            recordType.setReplicaMetadata(replicaMetadataService.getReplicaMetadata(recordType.getId()));
            LOG.error(String.format("An exception was detected while synchronously waiting for a bulk load to complete. " +
                        "This means either the replica load failed OR the timeout was reached waiting for the bulk load of record type with UUID %s to finish. " +
                        "If the cause is a TimeoutException, it is the latter and the sync will continue in the background.", recordType.getUuid()), ex);
        }
    }
}
