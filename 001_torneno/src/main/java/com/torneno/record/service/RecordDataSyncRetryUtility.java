package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.concurrent.Callable;

/**
 * Utility to retry a failing data sync call before it fails permanently
 */
public interface RecordDataSyncRetryUtility {

    /**
     * Because the call is retried, the callable may run more than once for the same record type
     * and context.
     */
    ReplicaLoadResult syncRecordData(
            Callable<ReplicaLoadResult> loadRecordDataIfFailfast,
            SupportsReadOnlyReplicatedRecordType recordType,
            ReplicaLoadContext context) throws ScheduleManagerException;
}
