package com.torneno.record.data.recordloaders;

import com.torneno.record.data.query.Batch;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Set;

/**
 * The update, add and remove methods only stage work, as their docs state. Nothing is applied
 * until commit or commitImmediate. Parameters named recordTypeUuid on the update methods take a
 * SupportsReadOnlyReplicatedRecordType, not a UUID string. commit is generic over SyncCommitResult
 * and the caller picks T. Because of erasure, a wrong T fails with ClassCastException at the
 * caller's assignment, not inside commit.
 */
public interface SyncTransaction {

    /**
     * Stage a data updates and related batches containing rows of data and their respective primary key values to
     * perform in the transaction. This will execute and stage both the updates to live and shadow tables as well as
     * their respective batches in the updates and batches table.
     *
     * @param recordTypeUuid The record type whose live/shadow tables we will update
     * @param batch The batch containing row data
     * @param primaryKeys The primary key values updated in the batch
     */
    void updateLiveAndShadow(SupportsReadOnlyReplicatedRecordType recordTypeUuid, Batch batch, Set<Object> primaryKeys);

    /**
     * Stage data updates to the live table of the specified record type, but do not update its corresponding shadow
     * table. This is necessary because while most phases of bulk sync write in the shadow tables, it can occasionally
     * be necessary to update the data live or in both tables during specific phases.
     *
     * @param recordTypeUuid The record type whose live table we will update
     * @param batch The batch containing row data
     * @param primaryKeys The primary key values updated in the batch
     */
    void updateLive(SupportsReadOnlyReplicatedRecordType recordTypeUuid, Batch batch, Set<Object> primaryKeys);
    /**
     * Stage data updates to the shadow table of the specified record type, but do not update its corresponding live
     * table. This is necessary because while most phases of bulk sync write in the shadow tables, it can occasionally
     * be necessary to update the data live or in both tables during specific phases.
     *
     * @param recordTypeUuid The record type whose shadow table we will update
     * @param batch The batch containing row data
     * @param primaryKeys The primary key values updated in the batch
     */
    void updateShadow(SupportsReadOnlyReplicatedRecordType recordTypeUuid, Batch batch, Set<Object> primaryKeys);

    void updateSyncLockForImmediateSync(SyncLockRow syncLockRow);
    
    /**
     * Stage the addition of primary keys to the primary key values requiring sync.
     *
     * @param recordTypeUuid The UUID of the record type that should sync the primary keys again.
     * @param primaryKeys The primary keys to sync
     */
    void addToPksRequiringSync(String recordTypeUuid, Set<Object> primaryKeys);

    /**
     * Stage the removal of primary keys from the primary key values requiring sync.
     *
     * @param recordTypeUuid The UUID of the record type whose primary keys requiring sync are updated.
     * @param primaryKeys the primary keys to remove
     */
    void removeFromPksRequiringSync(String recordTypeUuid, Set<Object> primaryKeys);

    /**
     * Commits the transaction
     */
    <T extends SyncCommitResult> T commit();

    /**
     * Commits the transaction with Immediate Consistency
     */
    void commitImmediate();
}
