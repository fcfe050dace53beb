/*
 * Fixed log message templates for bulk-load and sync logging, exposed through the
 * allowed-logging-string contract so they can be written through the non-sensitive logger.
 */
package com.torneno.record.service;

import com.torneno.record.logging.AllowedLoggingString;

enum BulkLoadLoggingString implements AllowedLoggingString {

    STARTING("Starting bulk load of record type UUID: %s"),
    FAILED("Bulk load did not complete for %s"),
    ERROR("Error during bulk load of record type UUID: %s"),
    FAILED_TO_NOTIFY_OBSERVER("Failed to notify a record sync observer."),
    COMPLETE("Done bulk loading record type(s)."),
    COMPLETE_WITH_TIMEOUTS("Done waiting for bulk load of record type(s). Some record type(s) [UUIDs: %s] might still be syncing."),
    ABORTED("Sync was aborted for record type UUID: %s"),
    MANUALLY_CANCELED("Sync manually canceled for record type UUID: %s"),
    ERROR_LOGGING_CANCELED_SYNC("Exception was thrown during logging canceled sync."),
    FULL_SYNC_ERROR("Error fully syncing record type with UUID: %s"),
    INCREMENTAL_SYNC_ERROR("Error incrementally syncing record type with UUID: %s"),
    FAILED_TO_SCHEDULE_RECOVERY_SYNC("Unable to schedule recovery sync trigger for record type UUID: %s"),
    ;

    /**
     * A format template whose %s slot is filled by the argument logged alongside it, such as a
     * record type UUID in STARTING or the UUID set in COMPLETE_WITH_TIMEOUTS.
     */
    private final String logMessage;
    BulkLoadLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Returns the template unformatted; the substitution happens in the logger, not here.
     */
    @Override
    public String getNonSensitiveLogMessage() {
        return logMessage;
    }
}
