package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;
import java.util.Map;

/**
 * Returns the number of rows in the local cache (ADS) for one or more record types.
 */
public interface SyncedRecordsRowCountQuery {
    /**
     * Get the number of rows in ADS for the provided Record Types
     * @param recordTypes RecordTypes to get the row counts for
     * @return A Map with the RecordType to number of rows in ADS
     */
    Map<SupportsReadOnlyReplicatedRecordType, Integer> countSyncedRecordRows(List<? extends SupportsReadOnlyReplicatedRecordType> recordTypes);

    /**
     *  Get the number of rows in ADS for the provided record type.
     *
     * @param recordType RecordType to get the row count for
     * @return Number of rows in ADS, 0 if the record type is missing from the result
     */
    default int countSyncedRecordRows(SupportsReadOnlyReplicatedRecordType recordType) {
        // The type is queried as a one-element batch. A type missing from the result map counts as
        // 0. List.of rejects null, so a null recordType throws NullPointerException.
        return countSyncedRecordRows(List.of(recordType)).getOrDefault(recordType, 0);
    }
}
