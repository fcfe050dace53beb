package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Map;

/** Context needed by the various data loading mechanisms */
public interface BulkLoadContext {
    int getMaxNumRecordsForSync();

    int getBatchSize();

    /**
     * Total rows in the source. This may differ from getTotalSourceRowsToSync.
     */
    int getTotalRowsInSource();

    /** @return Number of source rows to be synced */
    int getTotalSourceRowsToSync();

    SupportsReadOnlyReplicatedRecordType getRecordType();

    /** A mapping from the source column name to Record attribute UUID. */
    Map<String, String> getSourceFieldToRecordFieldUuidMapping();

    /**
     * Load-wide settings such as cause, origin and the Binge toggle.
     */
    ReplicaLoadContext getReplicaLoadContext();

    boolean shouldUseRollingSyncReader();
}
