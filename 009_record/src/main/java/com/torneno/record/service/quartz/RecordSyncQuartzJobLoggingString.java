/*
 * Fixed log message templates for record sync scheduling and the reaper, exposed as non-sensitive
 * strings. Each template with %s takes one argument: a record type UUID, or record types for
 * MARKED_LONG_RUNNING_EVENTS_AS_FAILED.
 */
package com.torneno.record.service.quartz;

import com.torneno.record.logging.AllowedLoggingString;

public enum RecordSyncQuartzJobLoggingString implements AllowedLoggingString {
    STARTED_REAPER("Started record sync reaper."),
    MARKED_LONG_RUNNING_EVENTS_AS_FAILED("Marked long running load events as failed for record types: %s"),
    ERROR_REAPER("Error in record sync reaper."),
    COMPLETED_REAPING("Completed record sync reaper."),
    NULL_JOB_DETAIL("JobDetail was null for record type UUID: %s"),
    NULL_RECORD_SOURCE("Encountered a null RecordSource for record type UUID: %s"),
    JOB_UNSCHEDULED("Job unscheduled for record type UUID: %s"),
    JOB_SCHEDULED("Job scheduled for record type UUID: %s"),
    JOB_ALREADY_EXISTS("Quartz job for record type UUID: %s already exists.");

    private final String logMessage;

    RecordSyncQuartzJobLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Returns the template with its placeholders unfilled.
     */
    @Override
    public String getNonSensitiveLogMessage() {
        return logMessage;
    }
}
