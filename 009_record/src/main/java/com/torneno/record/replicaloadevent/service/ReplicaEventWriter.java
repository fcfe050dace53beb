/*
 * Records the lifecycle of replica load events for sync history through ReplicaLoadEventService. A
 * caller creates an event with createLoadEvent and keeps the returned copy, which carries the
 * generated id. It later passes that copy to updateLoadEvent or completeLoadEvent.
 * createFailedLoadEvent instead writes an already finished failed event in a single call. The
 * create, update and complete methods hand the service a copy rather than the caller's object.
 */
package com.torneno.record.replicaloadevent.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.logging.RecordDataSyncEventWriterLoggingString;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventImpl;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;

import java.time.Clock;

public class ReplicaEventWriter {

    private static final LoggerProvider LOG = LoggerProvider.get(ReplicaEventWriter.class);

    private final Clock clock;
    private final ReplicaLoadEventService replicaLoadEventService;

    public ReplicaEventWriter(Clock clock,
                              ReplicaLoadEventService replicaLoadEventService) {
        this.clock = clock;
        this.replicaLoadEventService = replicaLoadEventService;
    }

    public ReplicaLoadEvent createLoadEvent(String recordTypeUuid, ReplicaLoadContext context) {
        // Attempt 1 is the first try, so only attempts of 2 or more mark the event as a retry.
        boolean isRetry = context.getAttempts() > 1;
        ReplicaLoadEvent replicaLoadEvent = new ReplicaLoadEventImpl(recordTypeUuid,
                clock.millis(),
                context.getReplicaLoadCause(),
                context.getTriggerName(),
                context.getInitiatorUuid(),
                isRetry);
        // The service assigns the id, which is then set on a fresh copy; this code leaves the
        // instance passed to create untouched. Callers must use the returned object for later
        // updates so the id is present.
        Long id = replicaLoadEventService.create(replicaLoadEvent);
        ReplicaLoadEvent updatedReplicaLoadEvent = new ReplicaLoadEventImpl(replicaLoadEvent); // take a copy
        updatedReplicaLoadEvent.setId(id);
        return updatedReplicaLoadEvent;
    }

    public void updateLoadEvent(ReplicaLoadEvent replicaLoadEvent) {
        // The copy keeps the service from holding the caller's instance.
        ReplicaLoadEvent updatedReplicaLoadEvent = new ReplicaLoadEventImpl(replicaLoadEvent); // take a copy
        replicaLoadEventService.update(updatedReplicaLoadEvent);
    }

    /**
     * Updates ReplicaLoadEvent entity immediately with the result of the sync
     * */
    public void completeLoadEvent(ReplicaLoadEvent replicaLoadEvent, ReplicaLoadEventStatus status,
                                  ReplicaLoadResult replicaLoadResult) {
        ReplicaLoadEvent updatedReplicaLoadEvent = new ReplicaLoadEventImpl(replicaLoadEvent); // take a copy
        updatedReplicaLoadEvent.setStatus(status);
        // End time is read from the clock at completion, while both row counts come from the load
        // result.
        updatedReplicaLoadEvent.setEndTimeMs(clock.millis());
        updatedReplicaLoadEvent.setTotalSourceRows(replicaLoadResult.getTotalSourceRows());
        updatedReplicaLoadEvent.setRowsSynced(replicaLoadResult.getRowsSynced());
        replicaLoadEventService.update(updatedReplicaLoadEvent);
    }

    /**
     * Creates a replica load event with a failed status so that it appears in Sync History.
     */
    public Long createFailedLoadEvent(String recordTypeUuid, ReplicaLoadContext context, ReplicaLoadResult replicaLoadResult, Long startTime, Long endTime, boolean willScheduleRecovery) {
        // Start and end times come from the caller rather than the clock, and the retry flag is
        // always false whatever the context's attempt count.
        ReplicaLoadEventImpl replicaLoadEvent = new ReplicaLoadEventImpl(recordTypeUuid, startTime, context.getReplicaLoadCause(), context.getTriggerName(), context.getInitiatorUuid(), false);
        // FAILED_AND_RECOVERING is chosen only when the caller says a recovery will be scheduled;
        // otherwise the status is plain FAILED.
        replicaLoadEvent.setStatus(willScheduleRecovery ? ReplicaLoadEventStatus.FAILED_AND_RECOVERING : ReplicaLoadEventStatus.FAILED);
        replicaLoadEvent.setEndTimeMs(endTime);
        replicaLoadEvent.setTotalSourceRows(replicaLoadResult.getTotalSourceRows());
        replicaLoadEvent.setRowsSynced(replicaLoadResult.getRowsSynced());

        // wrap replicaLoadEventService.create in try catch so data sync doesn't fail in the event we can't create this event
        try {
            // Returns the generated id, or null when creation throws, so callers must cope with a
            // null id.
            return replicaLoadEventService.create(replicaLoadEvent);
        } catch (Exception e) {
            LOG.nonSensitive().error(e, RecordDataSyncEventWriterLoggingString.FAILED_TO_WRITE_SYNC_EVENT_TO_SYNC_HISTORY, recordTypeUuid);
            return null;
        }
    }

}
