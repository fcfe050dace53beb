/*
 * Supplies the fixed messages the retry utility logs, one per outcome, each exposed through
 * getNonSensitiveLogMessage.
 */
package com.torneno.record.service;

import com.torneno.record.logging.AllowedLoggingString;

/**
 * This class defines consistent and specific logging messages to be used when implementing
 * {@link RecordDataSyncRetryUtility}
 */
enum RecordDataSyncRetryUtilityLoggingString implements AllowedLoggingString {
    RETRY("Error during sync, attempting to retry."),
    SCHEDULING_NEW_JOB("Error during sync, scheduling a new sync job."),
    CANCELED("Sync canceled."),
    UNRECOVERABLE_ERROR("Unrecoverable error in record data sync."),
    UNKNOWN_EXCEPTION("Unknown exception in record data sync."),
    ERROR_NO_RETRY("Error during sync, not retrying since retries exceed the maximum.");

    private final String logMessage;

    RecordDataSyncRetryUtilityLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Returns only the constant's fixed text, so nothing from the failing sync or its exception
     * enters the message string itself.
     */
    @Override
    public String getNonSensitiveLogMessage() {
        return logMessage;
    }
}
