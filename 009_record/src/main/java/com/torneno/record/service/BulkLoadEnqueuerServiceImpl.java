/*
 * Runs bulk loads of replicated record types by scheduling one-time sync triggers and waiting on
 * the futures the poller hands back. Batch loading splits the types into groups no larger than the
 * configured concurrency limit. It starts every load in a group, then collects each result in
 * order with a one-hour wait. Each collected result is passed to every registered observer, and
 * the result is stored by record type id. Types whose wait timed out are reported together at the
 * end, because their loads may still be running.
 */
package com.torneno.record.service;

import static com.torneno.record.service.BulkLoadLoggingString.COMPLETE;
import static com.torneno.record.service.BulkLoadLoggingString.COMPLETE_WITH_TIMEOUTS;
import static com.torneno.record.service.BulkLoadLoggingString.ERROR;
import static com.torneno.record.service.BulkLoadLoggingString.FAILED;
import static com.torneno.record.service.BulkLoadLoggingString.FAILED_TO_NOTIFY_OBSERVER;
import static com.torneno.record.service.BulkLoadLoggingString.STARTING;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.domain.RecordTypeUniqueIdentifier;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.replica.RecordSyncObserver;
import com.torneno.record.sources.schema.SyncConfig;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class BulkLoadEnqueuerServiceImpl implements BulkLoadEnqueuerService {

    private static final LoggerProvider LOG = LoggerProvider.get(BulkLoadEnqueuerServiceImpl.class);

    private final ReplicaSyncPoller replicaSyncPoller;
    private final ScheduleManager scheduleManager;
    private final SyncConfig syncConfig;
    private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
    private final List<RecordSyncObserver> recordSyncObservers;

    public BulkLoadEnqueuerServiceImpl(
        ReplicaSyncPoller replicaSyncPoller,
        ScheduleManager scheduleManager,
        SyncConfig syncConfig,
        RecordAdsExceptionTranslator recordAdsExceptionTranslator,
        List<RecordSyncObserver> recordSyncObservers
    ) {
        this.replicaSyncPoller = replicaSyncPoller;
        this.scheduleManager = scheduleManager;
        this.syncConfig = syncConfig;
        this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
        this.recordSyncObservers = recordSyncObservers;
    }

    /**
     * Produces an entry for every record type id in the input, whether the load succeeded, failed
     * to start, threw or timed out; a repeated id keeps its last result.
     */
    public Map<Long, ReplicaLoadResult> loadAllRecordTypesWithObservers(
            List<SupportsReadOnlyReplicatedRecordType> recordTypes,
            ReplicaLoadContext context
    ) {
        Map<Long, ReplicaLoadResult> resultMap = new HashMap<>(recordTypes.size());
        List<SupportsReadOnlyReplicatedRecordType> timedOutRecordTypes = new ArrayList<>();

        // With five record types and a limit of 2, the batches are [2, 2, 1], and each batch is
        // fully collected before the next batch is started.
        for (List<SupportsReadOnlyReplicatedRecordType> batch : Lists.partition(recordTypes, syncConfig.getMaxNumConcurrentBulkLoads())) {
            List<Future<ReplicaLoadResult>> futures = new ArrayList<>();

            // First, trigger all the loads.  We keep the futures so that we
            //   can go collect some results, including for record types
            //   where some part of the job "failed".
            for (SupportsReadOnlyReplicatedRecordType recordType : batch) {
                LOG.nonSensitive().info(STARTING, recordType.getUuid());
                try {
                    // Scheduling failures surface here, including the GenericDataSyncException
                    // wrapper from loadAllRecordRowsAsync, and are turned into an interrupted
                    // result below.
                    futures.add(loadAllRecordRowsAsync(recordType, context));
                } catch (Exception e) {
                    // Even though we failed, we still need to notify all the RecordSyncObservers
                    ReplicaLoadResult result = ReplicaLoadResultFactory.asInterrupted(
                        recordAdsExceptionTranslator.translateException(e, recordType));
                    // Adding a completed future keeps futures index-aligned with batch, so
                    // futures.get(i) in the collection loop matches batch.get(i).
                    futures.add(CompletableFuture.completedFuture(result));
                }
            }

            // Then, go collect all the results we can.
            for (int i = 0; i < batch.size(); i++) {
                SupportsReadOnlyReplicatedRecordType recordType = batch.get(i);
                try {
                    // Waits are taken one after another, so one batch can keep this loop busy for
                    // longer than an hour in total.
                    ReplicaLoadResult replicaLoadResult = futures.get(i).get(3600L, TimeUnit.SECONDS);

                    // Run all the registered @link RecordSyncObservers to notify them of the completed load
                    runRecordSyncObservers(recordType, replicaLoadResult, context);

                    // runRecordSyncObservers catches observer exceptions, so this store is always
                    // reached once a result was obtained.
                    resultMap.put(recordType.getId(), replicaLoadResult);

                    if (!replicaLoadResult.wasSuccessful()) {
                        LOG.nonSensitive().error(FAILED, recordType.getUuid());
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    if (e instanceof TimeoutException) {
                        // Since we can't know for sure that the bulk load didn't
                        // complete asynchronously, keep track of this.
                        timedOutRecordTypes.add(recordType);
                    }
                    // The cause, whether an interrupt, an execution failure or a timeout, is
                    // wrapped so callers see the same failed-result form as for any other failed
                    // load.
                    resultMap.put(recordType.getId(), ReplicaLoadResultFactory.asInterrupted(new GenericDataSyncException(e)));
                    LOG.nonSensitive().error(e, ERROR, recordType.getUuid());
                }
            }
        }

        // The warning lists UUIDs as a set, so a record type that appears more than once is named
        // once.
        if (timedOutRecordTypes.isEmpty()) {
            LOG.nonSensitive().info(COMPLETE);
        } else {
            Set<String> timedOutRecordTypeUuids = timedOutRecordTypes
                .stream()
                .map(RecordTypeUniqueIdentifier::getUuid)
                .collect(Collectors.toSet());
            LOG.nonSensitive().warn(COMPLETE_WITH_TIMEOUTS, timedOutRecordTypeUuids);
        }

        return resultMap;
    }

    /**
     * Blocking variant for one record type: it waits up to an hour and throws instead of
     * returning, either the wrapped wait failure or the exception carried by an unsuccessful
     * result.
     */
    public void loadAllRecordRows(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadContext context) {
        ReplicaLoadResult replicaLoadResult;
        try {
            replicaLoadResult = loadAllRecordRowsAsync(recordType, context).get(3600L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new GenericDataSyncException(e);
        }
        if (!replicaLoadResult.wasSuccessful()) {
            throw replicaLoadResult.getException();
        }
    }

    /**
     * Schedules a one-time sync trigger and returns a future for its result.
     */
    @Override
    public Future<ReplicaLoadResult> loadAllRecordRowsAsync(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadContext context) {
        // The load cause comes from the context and is passed to the scheduler together with the
        // current time as the trigger start.
        ReplicaLoadCause cause = context.getReplicaLoadCause();
        try {
            String triggerName = scheduleManager.scheduleOneTimeTrigger(recordType, cause, new Date(), 1);
            // The trigger name from scheduling ties the registered future to this specific run for
            // the record type UUID.
            return replicaSyncPoller.registerTrigger(triggerName, recordType.getUuid());
        } catch (ScheduleManagerException e) {
            // The checked scheduling exception is rethrown unchecked, which lets the batch loop's
            // general catch handle it.
            throw new GenericDataSyncException(e);
        }
    }

    /**
     * Every observer is tried in list order, and one failing observer does not prevent the later
     * ones from being notified.
     */
    private void runRecordSyncObservers(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadResult replicaLoadResult, ReplicaLoadContext context) {
        for (RecordSyncObserver observer : recordSyncObservers) {
            try {
                observer.onRecordSync(recordType, replicaLoadResult, context);
            } catch (Exception e) {
                LOG.nonSensitive().error(e, FAILED_TO_NOTIFY_OBSERVER);
            }
        }
    }
}
