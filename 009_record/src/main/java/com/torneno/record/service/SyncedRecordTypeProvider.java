package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.datasync.error.NonSyncedRecordTypeException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Service which provides a method to retrieve synchronized {@link SupportsReadOnlyReplicatedRecordType}s.
 */
public class SyncedRecordTypeProvider {

    private ReplicatedRecordTypeLookup replicatedRecordTypeLookup;

    /**
     * Retrieves the synchronized record definition by recordTypeUuid
     * @param recordTypeUuid the record type UUID
     *
     * @return {@link SupportsReadOnlyReplicatedRecordType}
     * @throws NonSyncedRecordTypeException if the record type is not synced
     */
    public SupportsReadOnlyReplicatedRecordType getSyncedRecordType(String recordTypeUuid)
            throws InsufficientPrivilegesException, ObjectNotFoundException {
        // Nothing filters the result except the flag check below, so a record type with sync
        // turned off is rejected with NonSyncedRecordTypeException rather than returned.
        SupportsReadOnlyReplicatedRecordType recordType = replicatedRecordTypeLookup.getByUuid_readOnly(recordTypeUuid);
        if (!recordType.getIsReplicaEnabled()) {
            throw new NonSyncedRecordTypeException();
        }
        return recordType;
    }

    /**
     * Spring injects a lazy proxy here, so the lookup bean is only resolved when
     * getSyncedRecordType first calls it.
     */
    @Autowired
    @Lazy
    public void setReplicatedRecordTypeLookup(ReplicatedRecordTypeLookup replicatedRecordTypeLookup) {
        this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
    }
}
