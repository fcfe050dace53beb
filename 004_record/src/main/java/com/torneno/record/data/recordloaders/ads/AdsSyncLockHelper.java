package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.api.write.TxData;
import com.torneno.record.data.recordloaders.SyncLockHelper;
import com.torneno.record.data.recordloaders.SyncLockPhase;
import com.torneno.record.data.recordloaders.SyncLockRow;

/**
 * Provides an additional method to handle advance bulk sync.
 */
public interface AdsSyncLockHelper extends SyncLockHelper {
    /**
     * Make a TxData that performs an update for a single given row in the sync_lock/metadata table
     *
     * @param row The row to update
     * @return TxData to perform the update as a transaction
     */
    TxData makeUpdateForSyncLockRow(SyncLockRow row);


    /**
     * Advance bulk sync to the given next phase.
     *
     * @param expectedLockRow The expected state before the phase update for data integrity
     * @param nextPhase The desired state of phase advance
     * @return TxData to perform the delete and insert
     */
    TxData makeDeleteAndInsertForBulkSyncNextPhase(SyncLockRow expectedLockRow, SyncLockPhase nextPhase);
}
