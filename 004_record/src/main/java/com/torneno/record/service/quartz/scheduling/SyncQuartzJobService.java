package com.torneno.record.service.quartz.scheduling;

import java.util.function.Consumer;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Interface with basic jobs required for all quartz jobs
 * for Record sync service.
 */
public interface SyncQuartzJobService {
    /**
     * These are keys into the Quartz job data map shared by all sync jobs. Writers and readers
     * must use the same strings. Renaming a key orphans values already stored under the old key in
     * jobs that are already scheduled.
     */
    String JOB_DATA_RECORD_TYPE_UUID = "recordTypeUuid";
    String JOB_DATA_CAUSE = "cause";
    String JOB_DATA_INITIATOR_UUID = "initiatorUuid";
    String JOB_DATA_ATTEMPT_NUMBER = "attemptNumber";

    /**
     * Logging and trace events for quartz executions
     * Any job of these types should call this method during its execution
     *
     * @param context the quartz context to be logged
     * @param source the name of the caller to be logged
     */
    void logForExecution(JobExecutionContext context, String source);

    /**
     * Quartz, even in ApplicationStatefulJob/DisallowConcurrentExecution, does not check for CRON conflicts spanning different machines.
     * As such, conflicting jobs may have been scheduled accidentally.
     *
     * Use this method to identify if conflicting jobs are running, and prevent others from running.
     *
     * This method should ideally be called at the beginning of quartz job execution, before processing begins
     *
     * @param context the quartz job context. This is used to identify this job and find the other jobs it conflicts with.
     */
    void cancelConflicts(JobExecutionContext context, int maxAttempts);

    /**
     * Executes the provided runner with input that is common to all quartz job types.
     */
    void execute(JobExecutionContext context, String job, Consumer<String> runner) throws JobExecutionException;
}
