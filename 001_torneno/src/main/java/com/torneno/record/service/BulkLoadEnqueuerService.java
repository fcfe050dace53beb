package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Service interface for synchronizing the replica data of multiple record types.
 */
public interface BulkLoadEnqueuerService {

    /**
     * Loads many record types under one shared context. Results come back keyed by Long, not as a
     * list in input order.
     */
    Map<Long, ReplicaLoadResult> loadAllRecordTypesWithObservers(
            List<SupportsReadOnlyReplicatedRecordType> recordTypes,
            ReplicaLoadContext context
    );

    /**
     * Loads all of the associated data replica for the specified record type.
     *
     * @param context Job context to use for this load.
     */
    void loadAllRecordRows(SupportsReadOnlyReplicatedRecordType recordType,
                                              ReplicaLoadContext context
    );

    /**
     * The async form yields a ReplicaLoadResult while the blocking form returns
     * nothing. Callers read the outcome through Future.get().
     */
    Future<ReplicaLoadResult> loadAllRecordRowsAsync(SupportsReadOnlyReplicatedRecordType recordType,
                                              ReplicaLoadContext context
    );
}
