package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Checks if there is enough disk space to perform a sync
 */
public interface SyncDiskSpaceChecker {

    /**
     * @param recordType            the read only record type to check disk space for
     * @param rowCountFromSrc       the total row count for the sync
     * @param columnCount           the total column count for the sync
     * @param primaryKeyCount       the total primary key value count
     * @return true if there is enough disk space to perform the sync
     */
    boolean canProceed(SupportsReadOnlyReplicatedRecordType recordType,
            int rowCountFromSrc,
            int columnCount,
            int primaryKeyCount);
}
