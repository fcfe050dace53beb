/*
 * Fixed, non-sensitive log messages for the replica sync poller, reporting an empty poll, a
 * finished database query and a failed polling run.
 */
package com.torneno.record.service;

import com.torneno.record.logging.AllowedLoggingString;

enum RecordSyncPollerLoggingString implements AllowedLoggingString {
    NOTHING_TO_POLL(
            "Nothing to poll."
    ),
    DONE_POLLING(
            "Done polling."
    ),
    POLLING_FAILED(
            "Failed to poll for statuses."
    ),
    ;

    private final String logMessage;

    RecordSyncPollerLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    @Override
    public String getNonSensitiveLogMessage() {
        return logMessage;
    }
}
