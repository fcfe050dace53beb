/*
 * Runs the shared steps of a Quartz record sync job: logging its start and queue delay, cancelling
 * conflicting retry and recovery triggers, and running a row loader supplied by the caller. Each
 * method reads the firing trigger from the job context. A trigger whose job data "cause" equals
 * the scheduled cause text counts as a scheduled sync. A feature toggle, read again on each call,
 * both turns off cancellation and makes scheduled runs return without loading.
 */
package com.torneno.record.service.quartz.scheduling;

import com.torneno.features.FeatureToggleClient;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordScheduledSyncQueueTimeLogger;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ScheduleManager;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.springframework.beans.factory.annotation.Autowired;

public class SyncQuartzJobServiceImpl implements SyncQuartzJobService {
    protected static final LoggerProvider LOG = LoggerProvider.get(SyncQuartzJobServiceImpl.class);

    @Autowired
    protected FeatureToggleClient featureToggleClient;

    @Autowired
    private ScheduleManager scheduleManager;

    public SyncQuartzJobServiceImpl(ScheduleManager scheduleManager, FeatureToggleClient featureToggleClient) {
        this.scheduleManager = scheduleManager;
        this.featureToggleClient = featureToggleClient;
    }

    public void logForExecution(JobExecutionContext context, String recordTypeUuid) {
        LOG.nonSensitive().info(SyncQuartzJobServiceLoggingString.STARTED_RECORD_SYNC, recordTypeUuid);

        Trigger contextTrigger = context.getTrigger();
        String triggerName = contextTrigger.getKey().getName();
        String jobType = contextTrigger.getJobDataMap().getString("cause");
        // Calling equals on the constant means a trigger with no "cause" entry counts as not
        // scheduled instead of failing.
        boolean isScheduled = ReplicaLoadCause.SCHEDULED.getCauseText().equals(jobType);

        if (isScheduled) {
            // get timestamps in milliseconds
            long scheduledFireTime = context.getScheduledFireTime().getTime();
            long actualFireTime = context.getFireTime().getTime();
            // The queue delay is how late Quartz fired the job. For example, scheduled at 10000 ms
            // and fired at 12500 ms gives 2500 ms, which is logged below as 2 seconds because
            // toSeconds truncates.
            long jobQueueTimeMs = actualFireTime - scheduledFireTime;

            // A negative delay is logged as an error naming the trigger and is not recorded as a
            // queue time.
            if (jobQueueTimeMs < 0) {
                String logMessage = String.format("Job with trigger name [%s] started before it was scheduled.", triggerName);
                LOG.sensitive().error(logMessage);
            } else {
                RecordScheduledSyncQueueTimeLogger.logScheduledSyncQueueTime(TimeUnit.MILLISECONDS.toSeconds(jobQueueTimeMs));
            }
        }
    }

    public void cancelConflicts(JobExecutionContext context, int attemptNumber) {
        // Cancelling is skipped when isSkipScheduledSyncFeatureToggleEnabled is true
        boolean isSkipScheduledSyncFeatureToggleEnabled = featureToggleClient
                .isFeatureEnabled("appian.feature.communityEditionInstanceMulti.enabled");

        try {
            // Any attempt number other than exactly 1, including 0, skips cancellation. The job's
            // name and group plus the firing trigger's name identify what the schedule manager
            // cancels.
            if (attemptNumber == 1 && !isSkipScheduledSyncFeatureToggleEnabled) {
                // Only try to cancel pending retries and recoveries if this is the first attempt
                JobKey jobKey = context.getJobDetail().getKey();
                // Cancel any pending retries or recoveries before starting a job.
                scheduleManager.cancelPendingRetriesAndRecoveries(jobKey.getName(), jobKey.getGroup(),
                        context.getTrigger().getKey().getName());
            }
        } catch (Exception ex) {
            // A failure while cancelling is logged and swallowed, so the caller goes on to run the
            // job anyway.
            LOG.nonSensitive().error(ex, SyncQuartzJobServiceLoggingString.ERROR_CANCELING_PENDING_RETRIES);
        }
    }

    public void execute(JobExecutionContext context, String recordTypeUuid, Consumer<String> loadRecordRowsFn)
            throws JobExecutionException {
        boolean isSkipScheduledSyncFeatureToggleEnabled = featureToggleClient
                .isFeatureEnabled("appian.feature.communityEditionInstanceMulti.enabled");

        Trigger contextTrigger = context.getTrigger();
        String triggerName = contextTrigger.getKey().getName();
        String jobType = contextTrigger.getJobDataMap().getString("cause");
        boolean isScheduled = ReplicaLoadCause.SCHEDULED.getCauseText().equals(jobType);

        // Under the toggle only scheduled runs are skipped; runs with any other cause still load
        // rows. A skipped run returns normally, so Quartz sees success and no completion message
        // is logged.
        if (isSkipScheduledSyncFeatureToggleEnabled && isScheduled) {
            LOG.nonSensitive().info(SyncQuartzJobServiceLoggingString.SKIPPING_SCHEDULED_SYNC, recordTypeUuid);
            return;
        }

        try {
            loadRecordRowsFn.accept(triggerName);
        } catch (Exception ex) {
            LOG.nonSensitive().error(ex, SyncQuartzJobServiceLoggingString.ERROR_DURING_BULK_LOAD);
            // Wrapping the failure in JobExecutionException reports it to Quartz and skips the
            // completion log below.
            throw new JobExecutionException(ex);
        }

        // Log when the sync is done
        LOG.nonSensitive().info(SyncQuartzJobServiceLoggingString.SYNC_COMPLETED, recordTypeUuid);
    }
}
