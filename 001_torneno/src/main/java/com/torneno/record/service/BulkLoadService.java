package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Service interface for loading and unloading the replica data of record types.
 */
public interface BulkLoadService {

    /**
     * Loads all of the associated data replica for the specified record type.
     *
     * @param context Job context to use for this load.
     */
    void loadAllRecordRowsForTests(SupportsReadOnlyReplicatedRecordType recordType,
                                                      ReplicaLoadContext context
    );


    /**
     * Loads all the record's replica rows.
     *
     * @param recordDefinitionUuid The type of record data to rebuild
     * @param context              Details associated to the replica load execution
     * @return Outcome of the replica rebuild
     */
    ReplicaLoadResult loadAllRecordRows(String recordDefinitionUuid, ReplicaLoadContext context);

}
