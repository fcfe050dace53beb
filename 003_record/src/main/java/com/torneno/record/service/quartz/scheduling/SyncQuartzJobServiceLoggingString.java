/*
 * Holds fixed log texts for the Quartz sync job service, each returned unchanged as its
 * non-sensitive message; those with a %s placeholder are logged with a record type UUID filled in.
 */
package com.torneno.record.service.quartz.scheduling;

import com.torneno.record.logging.AllowedLoggingString;

enum SyncQuartzJobServiceLoggingString implements AllowedLoggingString {

    STARTED_RECORD_SYNC("Started record sync for record type UUID: %s"),
    ERROR_CANCELING_PENDING_RETRIES("Error canceling pending retries."),
    ERROR_DURING_BULK_LOAD("Error during bulk load of record rows."),
    SYNC_COMPLETED("Done with record sync for record type UUID: %s"),
    SKIPPING_SCHEDULED_SYNC("Skipping scheduled sync for record type UUID: %s");


    private final String logMessage;

    SyncQuartzJobServiceLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getNonSensitiveLogMessage() {
        return logMessage;
    }
}
