package com.torneno.record.data.recordloaders;

import com.appian.data.client.Reservation;

/**
 * Provides methods to read from and update the sync lock metadata table.
 */
public interface SyncLockHelper {

    /**
     * Update the bulk sync phase in the sync lock table to the next phase. This method guarantees an update will only
     * update the phase if the current state matches the previous state, and throw an IllegalStateException otherwise.
     *
     * @param prevState The state we expect to be in when calling this method.
     * @param nextPhase The state we expect to be in after we call this method.
     * @return The new state of the metadata table.
     */
    SyncLockRow updateBulkSyncNextPhase(SyncLockRow prevState, SyncLockPhase nextPhase);

    /**
     * Reset the bulk sync phase in the sync lock table to a specified phase.
     *
     * @param rowId A unique identifier of the lock row that the client has obtained.
     */
    void resetSyncLockWithRetry(long rowId, String recordTypeUuid, SyncLockPhase phase);

    /**
     * Reset the bulk sync phase in the sync lock table.
     *
     * @param rowId A unique identifier of the lock row that the client has obtained.
     */
    void resetSyncLockWithRetry(long rowId, String recordTypeUuid);

    /**
     * Reset the bulk sync phase in the sync lock table.
     *
     * @param rowId A unique identifier of the lock row that the client has obtained.
     */
    void resetSyncLockWithRetry(long rowId, String recordTypeUuid, Reservation reservation);

    /**
     * Add a row for the record type in the sync lock table
     *
     * @param recordTypeUuid The uuid of the record type
     */
    void insertRowForRecordType(String recordTypeUuid);

    /**
     * Delete the row for the given record type in the sync lock table
     *
     * @param recordTypeUuid The uuid of the record type
     */
    void deleteRecordTypeRow(String recordTypeUuid);

    /**
     * Returns a {@link SyncLockRow} containing the current sync lock row for a given record type.
     *
     * @param recordTypeUuid The uuid of the record type
     * @return the sync lock row
     */
    SyncLockRow getCurrentRow(String recordTypeUuid);
}
