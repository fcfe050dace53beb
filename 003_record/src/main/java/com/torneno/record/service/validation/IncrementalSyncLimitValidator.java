/*
 * Stops an incremental sync when the record type already has more synced rows than the sync
 * configuration allows. It counts rows through a query and throws ExceedsReplicaRowLimitException.
 * It belongs to the sync-validity group, so the chain runs it in that group's turn.
 */
package com.torneno.record.service.validation;

import com.torneno.record.datasync.error.ExceedsReplicaRowLimitException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.sources.schema.SyncConfig;

public class IncrementalSyncLimitValidator implements IncrementalSyncValidator {
    private final SyncedRecordsRowCountQuery syncedRecordsRowCountQuery;
    private final SyncConfig syncConfig;

    public IncrementalSyncLimitValidator(SyncedRecordsRowCountQuery syncedRecordsRowCountQuery, SyncConfig syncConfig) {
        this.syncedRecordsRowCountQuery = syncedRecordsRowCountQuery;
        this.syncConfig = syncConfig;
    }

    @Override
    public void validate(SupportsReadOnlyReplicatedRecordType recordType) {
        int syncedRecordRows = syncedRecordsRowCountQuery.countSyncedRecordRows(recordType);
        // The limit itself is allowed: with a maximum of 1000, a count of 1000 passes and 1001
        // throws.
        if (syncedRecordRows > syncConfig.getMaxNumberOfRecords()) {
            throw new ExceedsReplicaRowLimitException();
        }
    }

    @Override
    public IncrementalSyncValidator.IncrementalSyncValidationGroup getValidationGroup() {
        return IncrementalSyncValidator.IncrementalSyncValidationGroup.RECORD_SYNC_VALIDITY;
    }
}
