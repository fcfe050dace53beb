/*
 * Holds the fixed log message templates that the lifecycle observer may log; the single constant's
 * %s is filled with the record type UUID.
 */
package com.torneno.record.service.events;

import com.torneno.record.logging.AllowedLoggingString;

/**
 * Possible arguments for logger messages that do not contain sensitive data
 */
enum SyncedDataLifecycleRecordTypeObserverLoggingString implements AllowedLoggingString {
    /**
     * Used when either the sync-lock row deletion or the live table drop fails.
     */
    FAILURE_TO_CLEANUP("Dropping of live and deletion from sync-lock tables failed for record type with UUID: %s");

    private final String logMessage;

    SyncedDataLifecycleRecordTypeObserverLoggingString(String logMessage){
        this.logMessage = logMessage;
    }

    @Override
    public String getNonSensitiveLogMessage() {
        return logMessage;
    }
}
