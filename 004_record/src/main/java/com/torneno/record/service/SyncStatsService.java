package com.torneno.record.service;

import com.torneno.record.data.domain.SyncStats;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Stats are keyed by record type UUID. Deletion is best effort, so stats may still exist
 * afterwards, and deleteAllNonSystem leaves system stats untouched.
 */
public interface SyncStatsService {

    /**
     * Create {@link SyncStats} as part of the record type creation process.
     */
    void createSyncStats(SupportsReadOnlyReplicatedRecordType recordType);

    /**
     * Delete {@link SyncStats} on record type deletion (this operation is a "best effort").
     */
    void deleteSyncStats(String recordTypeUuid);

    /**
     * Delete all sync stats
     */
    void deleteAll();

    /**
     * Delete all non-system sync stats
     */
    void deleteAllNonSystem();

    /**
     * Update {@link SyncStats}.
     */
    void updateSyncStats(SyncStats syncStats);

    /**
     * Get the {@link SyncStats} for a particular recordTypeUuid
     * @param recordTypeUuid - the UUID of the record type to retrieve the stats for
     * @return SyncStats for the record type
     */
    SyncStats getSyncStats(String recordTypeUuid);
}
