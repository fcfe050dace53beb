/*
 * Runs one incremental sync of a record type's replicated data with admin rights and records its
 * progress as a load event. The event is created first and completed on every path, with COMPLETED
 * or one of the FAILED statuses. Next the record type is resolved and validated, then synced
 * through a loader while metrics time the run. When the result is unsuccessful, the code decides
 * among three paths: skip the failure and keep the data valid; invalidate the data and send an
 * alert; or also schedule a recovery sync. Load error rows are then written for failures.
 */
package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.ads.loader.RecordTypeDataLoaderFactory;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replica.RecordSyncAlertEmailer;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriter;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.service.validation.IncrementalSyncValidationChain;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.CloseableSpan;

import org.springframework.transaction.annotation.Transactional;

import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.TOTAL_DURATION;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.COMPLETED;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.FAILED;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.FAILED_AND_RECOVERING;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.FAILED_AND_SKIPPED;
import static com.torneno.tracing.TracingHelper.createCloseableSpan;
import static org.springframework.transaction.annotation.Propagation.NOT_SUPPORTED;

public class IncrementalLoadService implements BulkLoadService {
    private static final LoggerProvider LOG = LoggerProvider.get(IncrementalLoadService.class);

    private final SpringSecurityContext springSecurityContext;
    private final ReplicaEventWriter replicaEventWriter;
    private final ReplicaLoadErrorWriter replicaLoadErrorWriter;
    private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
    private final SyncedDataValidityHelper syncedDataValidityHelper;
    private final RecordTypeDataLoaderFactory recordTypeDataLoaderFactory;
    private final SyncedRecordTypeProvider syncedRecordTypeProvider;
    private final IncrementalSyncValidationChain incrementalSyncValidationChain;
    private final ScheduleManager scheduleManager;
    private final RecordSyncAlertEmailer recordSyncAlertEmailer;
    private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;

    public IncrementalLoadService(
            SpringSecurityContext springSecurityContext,
            ReplicaEventWriter replicaEventWriter,
            ReplicaLoadErrorWriter replicaLoadErrorWriter,
            RecordAdsExceptionTranslator recordAdsExceptionTranslator,
            SyncedDataValidityHelper syncedDataValidityHelper,
            RecordTypeDataLoaderFactory recordTypeDataLoaderFactory,
            SyncedRecordTypeProvider syncedRecordTypeProvider,
            IncrementalSyncValidationChain incrementalSyncValidationChain,
            ScheduleManager scheduleManager,
            RecordSyncAlertEmailer recordSyncAlertEmailer,
            RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger
    ) {
        this.springSecurityContext = springSecurityContext;
        this.replicaEventWriter = replicaEventWriter;
        this.replicaLoadErrorWriter = replicaLoadErrorWriter;
        this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
        this.recordTypeDataLoaderFactory = recordTypeDataLoaderFactory;
        this.syncedRecordTypeProvider = syncedRecordTypeProvider;
        this.incrementalSyncValidationChain = incrementalSyncValidationChain;
        this.scheduleManager = scheduleManager;
        this.recordSyncAlertEmailer = recordSyncAlertEmailer;
        this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
    }

    public void loadAllRecordRowsForTests(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReplicaLoadContext replicaLoadContext) {
        throw new UnsupportedOperationException("Implement when required");
    }

    /**
     * NOT_SUPPORTED makes Spring suspend any surrounding transaction, so the load event writes and
     * the sync itself do not join a caller's transaction. The tracing span is closed by
     * try-with-resources even when the inner call throws.
     */
    @Override
    @Transactional(propagation = NOT_SUPPORTED)
    public ReplicaLoadResult loadAllRecordRows(String recordTypeUuid, ReplicaLoadContext replicaLoadContext) {
        try (CloseableSpan ignored = createCloseableSpan("loadAllRecordRows#incremental")) {
            return loadAllRecordRowsInner(recordTypeUuid, replicaLoadContext);
        }
    }

    private ReplicaLoadResult loadAllRecordRowsInner(String recordTypeUuid, ReplicaLoadContext replicaLoadContext) {
        // Everything in the lambda runs with admin rights, and its return value becomes the
        // method's result.
        return springSecurityContext.runAsAdmin(() -> {
            // Create an event to track this load request
            ReplicaLoadEvent replicaLoadEvent = replicaEventWriter.createLoadEvent(recordTypeUuid, replicaLoadContext);

            // get record type, to be used in sync
            SupportsReadOnlyReplicatedRecordType recordType;
            // A record type that cannot be resolved ends the load early. The event is completed as
            // FAILED and the error is logged, but no skip, recovery or load-error handling runs,
            // since all of those need the record type.
            try {
                recordType = syncedRecordTypeProvider.getSyncedRecordType(recordTypeUuid);
            } catch (Exception ex) {
                ReplicaLoadResult replicaLoadResult = ReplicaLoadResultFactory
                        .asInterrupted(recordAdsExceptionTranslator.translateException(ex));
                replicaEventWriter.completeLoadEvent(replicaLoadEvent, FAILED, replicaLoadResult);
                logException(replicaLoadResult.getException(), recordTypeUuid);
                return replicaLoadResult;
            }

            ReplicaLoadResult replicaLoadResult;
            // Validation failures and loader exceptions alike are caught and turned into an
            // interrupted result. From here on every path has a result to judge, and the event
            // gets completed.
            try {
                incrementalSyncValidationChain.validate(recordType);
                // sync record data
                replicaLoadResult = syncRecordData(replicaLoadContext, recordType, replicaLoadEvent);
            } catch (Exception ex) {
                replicaLoadResult = ReplicaLoadResultFactory
                        .asInterrupted(recordAdsExceptionTranslator.translateException(ex));
            }

            // update event and handle failed sync
            if (!replicaLoadResult.wasSuccessful()) {
                // The skip check reads the current data validity before processFailedSync can
                // invalidate it, so this order must stay. Skip-failure enabled with valid data
                // gives FAILED_AND_SKIPPED, and enabled with invalid data gives FAILED. Disabled,
                // with the recovery feature on and the type using recovery sync, gives
                // FAILED_AND_RECOVERING.
                boolean skipFailedSync = skipFailedSync(recordType);
                boolean isEligibleForRecovery = !skipFailedSync && isEligibleForRecovery(recordType, replicaLoadContext);
                ReplicaLoadEventStatus status = getReplicaLoadEventStatus(skipFailedSync, isEligibleForRecovery);
                // The event gets its final status before invalidation, alerting and scheduling
                // run, so an exception from those steps leaves the event already completed.
                replicaEventWriter.completeLoadEvent(replicaLoadEvent, status, replicaLoadResult);
                processFailedSync(recordTypeUuid, replicaLoadContext, replicaLoadResult, recordType, skipFailedSync, isEligibleForRecovery);
            } else {
                replicaEventWriter.completeLoadEvent(replicaLoadEvent, COMPLETED, replicaLoadResult);
            }
            // This is checked separately from the success branch above: error rows are stored only
            // when the result reports a failure, keyed by the event id.
            if (replicaLoadResult.wasFailure()) {
                replicaLoadErrorWriter.createLoadErrors(replicaLoadEvent.getId(), recordTypeUuid, replicaLoadResult.getException());
            }
            return replicaLoadResult;
        });
    }

    private void logException(RecordDataSyncException exception, String recordTypeUuid) {
        LOG.nonSensitive().error(exception, BulkLoadLoggingString.INCREMENTAL_SYNC_ERROR, recordTypeUuid);
    }

    private ReplicaLoadResult syncRecordData(ReplicaLoadContext replicaLoadContext,
                                             SupportsReadOnlyReplicatedRecordType recordType,
                                             ReplicaLoadEvent replicaLoadEvent
    ) {
        // Times the whole loader run under TOTAL_DURATION, tagged by source type and subtype.
        // Exceptions from the loader pass out of here to the catch in loadAllRecordRowsInner.
        return recordReplicaLoadMetricsLogger.timeSyncAndLogMetrics(
                TOTAL_DURATION,
                recordType.getUuid(),
                recordType.getSourceConfiguration().getSourceType(),
                recordType.getSourceConfiguration().getSourceSubType(),
                replicaLoadContext,
                () -> {
                    ReplicaLoadResult result = recordTypeDataLoaderFactory
                            .get(recordType, replicaLoadContext, replicaLoadEvent)
                            .performIncrementalSync();
                    // Stamps the completion time on the result, whether or not the sync succeeded,
                    // before the metrics logger receives it back.
                    result.setLastUpdatedMs(System.currentTimeMillis());
                    return result;
                }
        );
    }

    /**
     * Skipping takes precedence over recovery; with neither, the status is plain FAILED.
     */
    private ReplicaLoadEventStatus getReplicaLoadEventStatus(boolean skipFailedSync, boolean isEligibleForRecovery) {
        if (skipFailedSync) {
            return FAILED_AND_SKIPPED;
        }
        return isEligibleForRecovery ? FAILED_AND_RECOVERING : FAILED;
    }

    private void processFailedSync(String recordTypeUuid, ReplicaLoadContext replicaLoadContext, ReplicaLoadResult replicaLoadResult,
                                   SupportsReadOnlyReplicatedRecordType recordType, boolean skipFailedSync, boolean isEligibleForRecovery
    ) {
        // Unless the failure is skipped, the synced data is marked invalid and an alert is sent
        // that also states whether recovery applies. A skipped failure only logs a product metric
        // and leaves the data valid.
        if (!skipFailedSync) {
            // mark the synced data as invalid
            syncedDataValidityHelper.invalidate(recordType.getUuid());
            recordSyncAlertEmailer.sendScheduledIncSyncFailureEmail(recordType, isEligibleForRecovery);
            if (isEligibleForRecovery) {
                scheduleRecoverySync(recordType);
            }
        } else {
            recordReplicaLoadMetricsLogger.logFailedAndSkippedRecordSyncProductMetric(recordType.getSourceConfiguration().getSourceType(),
                    recordType.getSourceConfiguration().getSourceSubType(), replicaLoadContext);
        }
        RecordDataSyncException exception = replicaLoadResult.getException();
        // Aborted syncs are logged at info level, and other failures as errors.
        if (replicaLoadResult.wasAborted()) {
            LOG.nonSensitive().info(exception, BulkLoadLoggingString.ABORTED, recordTypeUuid);
        } else {
            logException(exception, recordTypeUuid);
        }
    }

    private boolean skipFailedSync(SupportsReadOnlyReplicatedRecordType recordType) {
        // A failure is skipped only when the source allows skipping and the currently synced data
        // is still valid, so a type whose data is already invalid is never skipped.
        return recordType.getSourceConfiguration().isSkipFailureEnabled() && syncedDataValidityHelper.isValid(recordType.getUuid());
    }

    private boolean isEligibleForRecovery(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadContext replicaLoadContext) {
        // Recovery needs both the context's feature flag and the record type's opt-in. It is ruled
        // out whenever the source allows skipping, even when the skip itself did not apply because
        // the data was invalid.
        return replicaLoadContext.isRecoverySyncFeatureEnabled()
                && recordType.getUsesRecoverySync()
                && !recordType.getSourceConfiguration().isSkipFailureEnabled();
    }

    private void scheduleRecoverySync(SupportsReadOnlyReplicatedRecordType recordType) {
        // A ScheduleManagerException is logged and swallowed, so a scheduling problem does not
        // replace the sync result returned to the caller.
        try {
            scheduleManager.scheduleRecoveryTrigger(recordType);
        } catch (ScheduleManagerException e) {
            LOG.nonSensitive().error(e, BulkLoadLoggingString.FAILED_TO_SCHEDULE_RECOVERY_SYNC, recordType.getUuid());
        }
    }
}
