/*
 * Holds format strings for sync-history write failures as allowed logging strings. The second
 * format takes one %s, which NonSensitiveDualLogger fills only when the argument parses as a UUID.
 */
package com.torneno.record.logging;

public enum RecordDataSyncEventWriterLoggingString implements AllowedLoggingString {

    FAILED_TO_WRITE_TO_SYNC_HISTORY("Failed to write sync error to sync history."),
    FAILED_TO_WRITE_SYNC_EVENT_TO_SYNC_HISTORY("Failed to write failed sync event to sync history for record type UUID: %s"),
    ;

    private final String logMessage;

    RecordDataSyncEventWriterLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    @Override
    public String getNonSensitiveLogMessage() {
        return logMessage;
    }
}
