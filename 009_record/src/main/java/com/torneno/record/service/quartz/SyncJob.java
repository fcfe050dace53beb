/*
 * Quartz job contract with setters for a sync's record type UUID, cause, initiator and attempt
 * number.
 */
package com.torneno.record.service.quartz;

import org.quartz.Job;

public interface SyncJob extends Job {
    void setRecordTypeUuid(String recordTypeUuid);

    void setCause(String cause);

    void setInitiatorUuid(String initiatorUuid);

    void setAttemptNumber(int attemptNumber);
}
