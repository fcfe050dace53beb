package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Service interface for loading and unloading the replica data of record types.
 */
public interface BulkLoadService {

    /**
     * Loads all of the associated data replica for the specified record type.
     *
     * @param context Job context to use for this load.
     * @return replica metadata of the synchronized data if not failed
     */
    ReadOnlyReplicaMetadata loadAllRecordRowsForTests(SupportsReadOnlyReplicatedRecordType recordType,
                                                      ReplicaLoadContext context
    );

    /**
     *  Deletes the replica table for a record data type.
     * @param recordType Record type for which the replica table should be dropped.
     * @param deleteField If the replicated table contains a column for source id it will delete the field marker
     */
    void unloadAllRecordRows(SupportsReadOnlyReplicatedRecordType recordType, boolean deleteField);

    /**
     * Loads all the record's replica rows.
     *
     * @param recordDefinitionUuid The type of record data to rebuild
     * @param context              Details associated to the replica load execution
     * @return Outcome of the replica rebuild
     */
    ReplicaLoadResult loadAllRecordRows(String recordDefinitionUuid, ReplicaLoadContext context);

}
