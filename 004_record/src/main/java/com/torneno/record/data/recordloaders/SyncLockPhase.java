/*
 * Lists the bulk sync lock phases, each of which logs as its constant name.
 */
package com.torneno.record.data.recordloaders;

import com.torneno.record.logging.AllowedLoggingString;

public enum SyncLockPhase implements AllowedLoggingString {

    IDLE_PHASE,
    SETUP_PHASE,
    LOADING_PHASE,
    WRITE_UPDATED_PRIMARY_KEYS_PHASE;

    /**
     * Maps an ordinal to its phase, so 2 gives LOADING_PHASE; reordering the constants changes
     * this mapping.
     */
    public static SyncLockPhase getLockPhase(int i) {
        return SyncLockPhase.values()[i];
    }

    @Override
    public String getNonSensitiveLogMessage() {
        return name();
    }
}
