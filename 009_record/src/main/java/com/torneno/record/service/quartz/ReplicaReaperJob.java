package com.torneno.record.service.quartz;

import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriter;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scheduled job that marks pending replica loads as failed once they have been pending for longer than
 * maxLoadDurationHours plus a buffer of 30 minutes, and records a reaper load error for each load it ended.
 * <p>
 * The cutoff is: now - (maxLoadDurationHours + buffer). Any pending load that started before the cutoff is
 * considered failed.
 */
@DisallowConcurrentExecution
public class ReplicaReaperJob implements Job {
    private static final LoggerProvider LOG = LoggerProvider.get(ReplicaReaperJob.class);

    /**
     * Matches the property name of setMaxLoadDurationHours.
     */
    public static final String JOB_DATA_MAX_LOAD_DURATION_HOURS = "maxLoadDurationHours";

    @Autowired
    private SpringSecurityContext springSecurityContext;

    @Autowired
    private ReplicaLoadEventService replicaLoadEventService;

    @Autowired
    private ReplicaLoadErrorWriter replicaLoadErrorWriter;

    private final Clock clock;

    /**
     * Stays 0 until setMaxLoadDurationHours is called, which puts the cutoff only 30 minutes back.
     */
    private int maxLoadDurationHours;

    public ReplicaReaperJob() {
        this.clock = Clock.systemUTC();
    }

    @VisibleForTesting
    ReplicaReaperJob(
            SpringSecurityContext springSecurityContext,
            ReplicaLoadEventService replicaLoadEventService,
            ReplicaLoadErrorWriter replicaLoadErrorWriter
    ) {
        this.clock = Clock.systemUTC();
        this.springSecurityContext = springSecurityContext;
        this.replicaLoadEventService = replicaLoadEventService;
        this.replicaLoadErrorWriter = replicaLoadErrorWriter;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        LOG.nonSensitive().info(RecordSyncQuartzJobLoggingString.STARTED_REAPER);

        try {
            springSecurityContext.runAsAdmin(() -> {
                // Cutoff is the current time minus the max load duration and a 30 minute buffer
                long currentTimestamp = clock.millis();
                // One timestamp serves as both the cutoff base and the end time, which is what
                // links the marked loads to the lookup below. Example: 4 hours at 10:00 gives a
                // cutoff of 05:30.
                long timestampMarkingMaxLoadDurationCutoff = currentTimestamp - TimeUnit.HOURS.toMillis(maxLoadDurationHours) - TimeUnit.MINUTES.toMillis(30L);

                // Mark pending events that started before the cutoff as failed, ending them at the current time
                List<String> recordTypeUuids = replicaLoadEventService.markLongPendingAsFailed(timestampMarkingMaxLoadDurationCutoff, currentTimestamp);
                // An empty list means nothing was reaped, so the error is logged only when loads
                // were actually ended.
                if (!recordTypeUuids.isEmpty()) {
                    LOG.nonSensitive().error(RecordSyncQuartzJobLoggingString.MARKED_LONG_RUNNING_EVENTS_AS_FAILED, recordTypeUuids);
                }

                // Get the load events of the record types updated above that ended at the current time
                List<ReplicaLoadEvent> loadEventsEndedByThisReaperExecution = replicaLoadEventService.getEventsByRecordTypeAndEndTime(recordTypeUuids, currentTimestamp);

                // Record a reaper load error for every load event marked as failed above
                for (ReplicaLoadEvent replicaLoadEvent : loadEventsEndedByThisReaperExecution) {
                    // The error carries the configured hour limit that the load exceeded.
                    replicaLoadErrorWriter.createReaperLoadError(
                            replicaLoadEvent.getId(),
                            replicaLoadEvent.getRecordTypeUuid(),
                            ErrorCode.RECORD_DATA_SYNC_REAPER_EXECUTED,
                            maxLoadDurationHours
                    );
                }
            });

        } catch (Exception e) {
            LOG.nonSensitive().error(e, RecordSyncQuartzJobLoggingString.ERROR_REAPER);

            // Tells Quartz this run failed and skips the completion log; errors from the mark,
            // lookup or error writes all end here.
            throw new JobExecutionException(e);
        }

        LOG.nonSensitive().info(RecordSyncQuartzJobLoggingString.COMPLETED_REAPING);
    }

    @VisibleForTesting
    public void setMaxLoadDurationHours(int maxLoadDurationHours) {
        this.maxLoadDurationHours = maxLoadDurationHours;
    }
}
