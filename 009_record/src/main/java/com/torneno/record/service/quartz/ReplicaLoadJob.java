/*
 * Quartz job that runs a full load of every row of one record type through the bulk load service.
 * execute first logs the run, then asks SyncQuartzJobService to cancel conflicts, passing the
 * attempt number. It then lets the service invoke loadAllRecordRows with the trigger name. That
 * method builds the load context from the fields set through the setters.
 */
package com.torneno.record.service.quartz;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.service.BulkLoadService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.quartz.scheduling.SyncQuartzJobService;
import com.google.common.annotations.VisibleForTesting;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz blocks concurrent runs of the same job detail.
 */
@DisallowConcurrentExecution
public class ReplicaLoadJob implements SyncJob {

    @Autowired
    private BulkLoadService bulkLoadService;

    @Autowired
    private ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory;

    @Autowired
    private SyncQuartzJobService syncQuartzJobService;

    private String recordTypeUuid;

    private ReplicaLoadCause cause;
    private String initiatorUuid;
    /**
     * Stays 1 unless setAttemptNumber is called; it goes both to conflict cancelling and into the
     * load context.
     */
    private int attemptNumber = 1;

    public ReplicaLoadJob() {
    }

    @VisibleForTesting
    ReplicaLoadJob(
            BulkLoadService bulkLoadService,
            ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory,
            SyncQuartzJobService syncQuartzJobService
    ) {
        this.bulkLoadService = bulkLoadService;
        this.replicaLoadContextBuilderFactory = replicaLoadContextBuilderFactory;
        this.syncQuartzJobService = syncQuartzJobService;
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        syncQuartzJobService.logForExecution(jobExecutionContext, recordTypeUuid);
        // Called before the load, so any cancelling of conflicts happens before this load starts.
        syncQuartzJobService.cancelConflicts(jobExecutionContext, attemptNumber);
        syncQuartzJobService.execute(jobExecutionContext, recordTypeUuid, this::loadAllRecordRows);
    }

    /**
     * A null cause or initiator set before execute is passed into the context as is.
     */
    private void loadAllRecordRows(String triggerName) {
        ReplicaLoadContext replicaLoadContext = replicaLoadContextBuilderFactory.create()
                .cause(cause)
                .triggerName(triggerName)
                .initiatorUuid(initiatorUuid)
                .attempts(attemptNumber)
                .build();
        bulkLoadService.loadAllRecordRows(recordTypeUuid, replicaLoadContext);
    }

    @Override
    public void setRecordTypeUuid(String recordTypeUuid) {
        this.recordTypeUuid = recordTypeUuid;
    }

    @Override
    public void setCause(String cause) {
        // Enum valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        this.cause = ReplicaLoadCause.valueOf(cause);
    }

    @Override
    public void setInitiatorUuid(String initiatorUuid) {
        this.initiatorUuid = initiatorUuid;
    }

    @Override
    public void setAttemptNumber(int attemptNumber) {
        this.attemptNumber = attemptNumber;
    }

}
