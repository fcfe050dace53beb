/*
 * Quartz job that runs an incremental load of one record type's rows, but only while the
 * incremental sync feature toggle is on. Per-run values arrive through the setters. execute hands
 * control to SyncQuartzJobService, which calls back into loadRecordRows with a trigger name. That
 * method builds a load context and passes it to the incremental BulkLoadService. Unlike
 * ReplicaLoadJob, it does not ask the service to cancel conflicts first.
 */
package com.torneno.record.service.quartz;

import com.torneno.features.FeatureToggleClient;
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
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Quartz will not run two executions of the same job detail at once.
 */
@DisallowConcurrentExecution
public class IncrementalSyncJob implements SyncJob {

    @Autowired
    private SyncQuartzJobService syncQuartzJobService;

    @Autowired
    @Qualifier("incrementalLoadService")
    private BulkLoadService incrementalLoadService;

    @Autowired
    private FeatureToggleClient featureToggleClient;

    @Autowired
    private ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory;

    private String recordTypeUuid;
    private ReplicaLoadCause cause;
    private String initiatorUuid;
    /**
     * Stays 1 unless setAttemptNumber is called.
     */
    private int attemptNumber = 1;

    /**
     * Relies on field injection for its collaborators; the package-private constructor supplies
     * them directly instead.
     */
    public IncrementalSyncJob() {
    }

    @VisibleForTesting
    IncrementalSyncJob(
            BulkLoadService incrementalLoadService,
            ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory,
            SyncQuartzJobService syncQuartzJobService,
            FeatureToggleClient featureToggleClient) {
        this.incrementalLoadService = incrementalLoadService;
        this.replicaLoadContextBuilderFactory = replicaLoadContextBuilderFactory;
        this.syncQuartzJobService = syncQuartzJobService;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // With the toggle off it returns before logging, so nothing is loaded and no error is
        // raised.
        if (!featureToggleClient.isFeatureEnabled("ae.scale-up-sync.incrementalSync.enabled")) {
            return;
        }
        syncQuartzJobService.logForExecution(jobExecutionContext, recordTypeUuid);
        // The service supplies the trigger name when it invokes the method reference.
        syncQuartzJobService.execute(jobExecutionContext, recordTypeUuid, this::loadRecordRows);
    }

    /**
     * Reads the fields set before execute; a null cause or initiator is passed into the context as
     * is.
     */
    private void loadRecordRows(String triggerName) {
        ReplicaLoadContext replicaLoadContext = replicaLoadContextBuilderFactory.create()
                .cause(cause)
                .triggerName(triggerName)
                .initiatorUuid(initiatorUuid)
                .attempts(attemptNumber)
                .build();
        incrementalLoadService.loadAllRecordRows(recordTypeUuid, replicaLoadContext);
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
