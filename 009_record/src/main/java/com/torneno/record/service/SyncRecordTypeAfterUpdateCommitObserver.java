package com.torneno.record.service;

import com.torneno.common.persistence.SpringTransactionContext;
import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.events.RecordTypeDefinitionEventObserver;
import com.torneno.record.service.events.RecordTypeDefinitionEventType;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Load replicated rows for record types updated via a designer save, after changes
 * to the definition have been committed to the DB. The load is scheduled asynchronously with
 * {@link BulkLoadEnqueuerService}; failures to schedule it are only logged.
 */
public class SyncRecordTypeAfterUpdateCommitObserver implements RecordTypeDefinitionEventObserver {

    private static final Logger LOG = Logger.getLogger(SyncRecordTypeAfterUpdateCommitObserver.class);

    private final SpringTransactionContext springTransactionContext;
    private final SyncedDataValidityHelper syncedDataValidityHelper;
    private final RecordReplicaConfigurationComparator recordReplicaConfigurationComparator;
    protected final BulkLoadEnqueuerService bulkLoadEnqueuerService;
    protected final ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory;

    public SyncRecordTypeAfterUpdateCommitObserver(SpringTransactionContext springTransactionContext,
                                                   SyncedDataValidityHelper syncedDataValidityHelper,
                                                   RecordReplicaConfigurationComparator recordReplicaConfigurationComparator,
                                                   BulkLoadEnqueuerService bulkLoadEnqueuerService,
                                                   ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory) {
        this.springTransactionContext = springTransactionContext;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
        this.recordReplicaConfigurationComparator = recordReplicaConfigurationComparator;
        this.bulkLoadEnqueuerService = bulkLoadEnqueuerService;
        this.replicaLoadContextBuilderFactory = replicaLoadContextBuilderFactory;
    }

    /**
     * Registers only for UPDATE events, so creating or deleting a record type never schedules a
     * load from here.
     */
    public List<ObserverRegistration<?>> getRegistrations() {
        return Collections.singletonList(
                ObserverRegistration.create(RecordTypeDefinitionEventType.UPDATE, this::handleUpdate));
    }

    /**
     * The decision is made inside the saving transaction, but the load runs only after commit. A
     * rolled-back save therefore schedules nothing, and the load reads the committed definition.
     */
    void handleUpdate(RecordTypeUpdateInfo updateInfo) {
        if (needsReplicaLoad(updateInfo)) {
            springTransactionContext
                    .registerAfterCommit(() -> this.loadAllReplicatedRecords(updateInfo.getUpdatedRecordType()));
        }
    }

    /**
     * Determines if the record type needs a replica load, which requires all of:
     * 1) The update is NOT the result of a migration or import.
     * 2) Replica is enabled on the updated record type.
     * 3) One of the following is true:
     *    a. Existing synced data is invalid
     *    b. Replica configuration has changed compared to the record type before the update
     * This is evaluated before commit; the load itself is registered to run after commit.
     */
    private boolean needsReplicaLoad(RecordTypeUpdateInfo updateInfo) {
        SupportsReadOnlyReplicatedRecordType beforeUpdateRecordType = updateInfo.getExistingRecordType();
        SupportsReadOnlyReplicatedRecordType afterUpdateRecordType = updateInfo.getUpdatedRecordType();

        // Skip migrations and imports
        boolean isNonImportSimpleUpdate = !updateInfo.isMigration() && !updateInfo.isImport();

        // Migrations, imports and replica-disabled types always return false, even when the synced
        // data is invalid.
        if (isNonImportSimpleUpdate && afterUpdateRecordType.getIsReplicaEnabled()) {
            String recordTypeUuid = afterUpdateRecordType.getUuid();
            // Because of short-circuiting, the configuration comparison runs only when the synced
            // data is still valid.
            return !syncedDataValidityHelper.isValid(recordTypeUuid) ||
                    !recordReplicaConfigurationComparator.isReplicaConfigurationCurrent(afterUpdateRecordType, beforeUpdateRecordType);
        } else {
            return false;
        }

    }

    private void loadAllReplicatedRecords(SupportsReadOnlyReplicatedRecordType recordType) {
        // This runs as an after-commit callback, so the save has already been committed. Any
        // exception is logged with the record type UUID instead of being thrown back into the
        // commit handling.
        try {
            ReplicaLoadContext replicaLoadContext = replicaLoadContextBuilderFactory.create()
                    .cause(ReplicaLoadCause.DESIGNER_SAVE)
                    .build();
            bulkLoadEnqueuerService
                    .loadAllRecordRowsAsync(recordType, replicaLoadContext);
        } catch (Exception ex) {
            LOG.error(String.format("Failed to schedule replica load for record type with UUID %s", recordType.getUuid()), ex);
        }
    }
}
