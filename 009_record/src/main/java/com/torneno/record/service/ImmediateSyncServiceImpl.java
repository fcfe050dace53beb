/*
 * Loads immediate record updates into the synced replica. Each update is a record type plus a set
 * of changed ids. Every update is first re-fetched and validated: replica enabled, within the
 * per-update row limit, and matching the source schema. The changed rows are then read from the
 * source and written through a SyncTransaction that is committed, retrying with exponential
 * backoff. Failing updates go to ImmediateSyncInvalidator. Successful ones produce metrics and
 * IMMEDIATE_SYNC_SUCCESS events. Every path reports into one shared
 * RecordUpdateServiceResultBuilder, created per public call and passed down through every private
 * step. A reservation is claimed and closed here only when the context does not already carry one.
 */
package com.torneno.record.service;

import com.appian.data.client.Reservation;
import com.torneno.eventobservers.EventBroadcaster;
import com.torneno.eventobservers.EventType;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.recordloaders.AdsSyncCommitResult;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.SyncLockHelper;
import com.torneno.record.data.recordloaders.SyncLockPhase;
import com.torneno.record.data.recordloaders.SyncLockRow;
import com.torneno.record.data.recordloaders.SyncTransaction;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.SyncedPrimaryKeysLoader;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.ads.reservation.DataClientReservationSupplier;
import com.torneno.record.data.recordloaders.ads.reservation.ReservationSource;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.data.sourceloaders.RetryResult;
import com.torneno.record.datasync.error.ExceedsReplicaRowLimitException;
import com.torneno.record.datasync.error.NonSyncedRecordTypeException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceUpdateTooManyRowsException;
import com.torneno.record.datasync.error.UnretriableRecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replica.RecordSyncAlertEmailer;
import com.torneno.record.replicainteraction.ReplicaInteractionPrometheusMetrics;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriter;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.replicaupdate.ByIdTransformingSourceReader;
import com.torneno.record.service.events.RecordSyncEventType;
import com.torneno.record.service.events.SyncEventInfo;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingHelper;
import com.google.common.collect.Lists;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;

/**
 * Implements ImmediateSyncService: loadUpdates picks batched or unbatched loading, and both public
 * entry points funnel into loadUpdatesAsAdmin, so the batching decision is just a boolean carried
 * through validation and loading.
 */
public class ImmediateSyncServiceImpl implements ImmediateSyncService {

    private static final LoggerProvider LOG = LoggerProvider.get(ImmediateSyncServiceImpl.class);

    /**
     * Growth factor for the retry sleep in loadUpdatesInner, starting from 5 ms; because sleep
     * multiplies a long, the result is truncated each step, giving 5, 8, 12, 19, 30, 48 ms and so
     * on.
     */
    private static final double EXPONENTIAL_BACKOFF_FACTOR = 1.6;

    private final SourceDataReaderFactory sourceDataReaderFactory;
    private final SyncedPrimaryKeysLoader syncedPrimaryKeysLoader;
    private final SpringSecurityContext springSecurityContext;
    private final SyncConfig syncConfig;
    private final SyncNemesisProvider nemesisProvider;
    /**
     * Queried after the load to count synced rows per record type, which is compared with the
     * configured maximum record counts.
     */
    private final SyncedRecordsRowCountQuery syncedRecordsRowCountQuery;
    private final ReplicatedRecordTypeLookup recordTypeLookup;
    private final ReplicaInteractionPrometheusMetrics replicaInteractionPrometheusMetrics;
    private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
    private final ByIdTransformingSourceReader byIdTransformingSourceReader;
    private final SyncedDataValidityHelper syncedDataValidityHelper;
    /**
     * Supplies a per-record-type validator whose result is null when the synced source schema
     * still matches, or an unretriable exception when it does not.
     */
    private final SyncedRecordTypeValidationSupplier validationSupplier;
    /**
     * Gives startTime and endTime for response-time metrics and for the invalidator; the retry
     * timeout in loadUpdatesInner uses System.currentTimeMillis instead, so it is not governed by
     * this clock.
     */
    private final Clock clock;
    /**
     * Decides whether a failed source read is worth retrying and runs the retry loop for it.
     */
    private final ImmediateSyncSourceReadRetryHelper immediateSyncSourceReadRetryHelper;
    private final ImmediateSyncRecordRetryMetricsLogger metricsLogger;
    private final SyncLockHelper syncLockHelper;
    /**
     * Built in the constructor rather than injected; several constructor arguments (event writers,
     * error writer, emailer, exception translator, schedule manager) are kept only inside this
     * object.
     */
    private final ImmediateSyncInvalidator immediateSyncInvalidator;
    /**
     * Used only when the ReplicaLoadContext arrives without a reservation; the reservation it
     * hands out is closed by this class.
     */
    private final DataClientReservationSupplier dataClientReservationSupplier;
    private final EventBroadcaster eventBroadcaster;
    private final SafeTracer safeTracer;

    public ImmediateSyncServiceImpl(
            SourceDataReaderFactory sourceDataReaderFactory,
            SyncedPrimaryKeysLoader syncedPrimaryKeysLoader,
            SpringSecurityContext springSecurityContext,
            SyncNemesisProvider nemesisProvider,
            SyncConfig syncConfig,
            SyncedRecordsRowCountQuery syncedRecordsRowCountQuery,
            ReplicatedRecordTypeLookup recordTypeLookup,
            ReplicaInteractionPrometheusMetrics replicaInteractionPrometheusMetrics,
            RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
            ByIdTransformingSourceReader byIdTransformingSourceReader,
            SyncedDataValidityHelper syncedDataValidityHelper,
            ReplicaEventWriter replicaEventWriter,
            ReplicaLoadErrorWriter replicaLoadErrorWriter,
            SyncedRecordTypeValidationSupplier validationSupplier,
            Clock clock,
            ReplicaLoadEventService replicaLoadEventService,
            RecordSyncAlertEmailer recordSyncAlertEmailer,
            RecordAdsExceptionTranslator recordAdsExceptionTranslator,
            ImmediateSyncSourceReadRetryHelper immediateSyncSourceReadRetryHelper,
            ImmediateSyncRecordRetryMetricsLogger metricsLogger,
            SyncLockHelper syncLockHelper,
            ScheduleManager scheduleManager,
            DataClientReservationSupplier dataClientReservationSupplier,
            EventBroadcaster eventBroadcaster,
            SafeTracer safeTracer) {
        this.sourceDataReaderFactory = sourceDataReaderFactory;
        this.syncedPrimaryKeysLoader = syncedPrimaryKeysLoader;
        this.springSecurityContext = springSecurityContext;
        this.nemesisProvider = nemesisProvider;
        this.syncConfig = syncConfig;
        this.syncedRecordsRowCountQuery = syncedRecordsRowCountQuery;
        this.recordTypeLookup = recordTypeLookup;
        this.replicaInteractionPrometheusMetrics = replicaInteractionPrometheusMetrics;
        this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
        this.byIdTransformingSourceReader = byIdTransformingSourceReader;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
        this.validationSupplier = validationSupplier;
        this.clock = clock;
        this.immediateSyncSourceReadRetryHelper = immediateSyncSourceReadRetryHelper;
        this.metricsLogger = metricsLogger;
        this.syncLockHelper = syncLockHelper;
        this.safeTracer = safeTracer;
        // The invalidator receives the same clock, syncLockHelper, syncedDataValidityHelper,
        // syncConfig and metrics objects as this service, so both see the same configuration and
        // lock state.
        this.immediateSyncInvalidator = new ImmediateSyncInvalidator(
                clock,
                recordAdsExceptionTranslator,
                recordSyncAlertEmailer,
                replicaInteractionPrometheusMetrics,
                syncLockHelper,
                syncedDataValidityHelper,
                replicaLoadEventService,
                replicaEventWriter,
                replicaLoadErrorWriter,
                recordReplicaLoadMetricsLogger,
                syncConfig,
                scheduleManager);
        this.dataClientReservationSupplier = dataClientReservationSupplier;
        this.eventBroadcaster = eventBroadcaster;
    }

    /**
     * Loads every update in as few transactions as possible. Any exception escaping the load is
     * turned into failures for the updates the builder has not yet resolved, so callers always get
     * a result instead of an exception.
     */
    @Override
    public RecordUpdateServiceResult loadUpdatesWithoutBatches(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context) {
        // The debug span is closed by try-with-resources even when build() or the load throws.
        try (CloseableSpan ignore = safeTracer.createDebugCloseableSpan("ImmediateSyncServiceImpl#loadUpdatesWithoutBatches")) {
            RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder = new RecordUpdateServiceResult.RecordUpdateServiceResultBuilder(updates);
            try {
                loadUpdatesAsAdmin(updates, context, false, resultBuilder);
            } catch (Exception e) {
                // this should never happen but if it does, mark all remaining updates as failed
                resultBuilder.exceptionForRemainingUpdates(e);
            }
            return resultBuilder.build();
        }
    }

    /**
     * Same as loadUpdatesWithoutBatches, but the changed ids of each update are split into
     * transactions of at most getMaxNumRowUpdatesPerTransaction ids, and the higher batching row
     * limit is applied during validation.
     */
    @Override
    public RecordUpdateServiceResult loadUpdatesWithBatches(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context) {
        try (CloseableSpan ignore = safeTracer.createDebugCloseableSpan("ImmediateSyncServiceImpl#loadUpdatesWithBatches")) {
            RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder = new RecordUpdateServiceResult.RecordUpdateServiceResultBuilder(updates);
            try {
                loadUpdatesAsAdmin(updates, context, true, resultBuilder);
            } catch (Exception e) {
                // this should never happen but if it does, mark all remaining updates as failed
                resultBuilder.exceptionForRemainingUpdates(e);
            }
            return resultBuilder.build();
        }
    }

    /**
     * Chooses the mode from the total changed-id count across all updates. For example, with a
     * per-transaction maximum of 1000, two updates of 600 ids each total 1200 and take the batched
     * path, even though each would fit alone.
     */
    @Override
    public RecordUpdateServiceResult loadUpdates(@NotNull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context) {
        if (shouldBatchUpdates(updates)) {
            return loadUpdatesWithBatches(updates, context);
        }
        return loadUpdatesWithoutBatches(updates, context);
    }

    // Determine if we have an excessive number of row updates that require us to split the updates into batches.
    private boolean shouldBatchUpdates(List<RecordDataLoadUpdate> updates) {
        // Summed as a long, so very large id sets cannot overflow the count; an empty update list
        // sums to zero and takes the unbatched path.
        long numChangedRecords = updates.stream().mapToLong(update -> update.getChangedIds().size()).sum();
        // Strictly greater: a total exactly equal to the maximum still loads without batches.
        return numChangedRecords > syncConfig.getMaxNumRowUpdatesPerTransaction();
    }

    private void loadUpdatesAsAdmin(
            @Nonnull List<RecordDataLoadUpdate> updates,
            ReplicaLoadContext context,
            boolean shouldBatchUpdates,
            RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
        // Source and type name are set before the empty check, so even an empty request returns a
        // result carrying them.
        resultBuilder.recordSource(context.getRecordSource());
        resultBuilder.sourceTypeName(context.getSourceTypeName());
        // With no updates nothing is validated, no reservation is claimed and the builder is left
        // with only the source details.
        if (updates.isEmpty()) {
            LOG.nonSensitive().info(ImmediateSyncLoggingString.NO_UPDATES);
            return;
        }

        // set the immediate sync writes as being made by the current user, instead of using admin
        try {
            // Captured before switching to admin, because inside runAsAdmin the current user would
            // be the admin; if lookup fails the error is only logged and the load continues with
            // whatever user the context already held.
            context.setUserNameForReplicaWrite(springSecurityContext.getCurrentUsername());
        } catch (Exception e) {
            LOG.nonSensitive().error(e, ImmediateSyncLoggingString.FAILURE_GET_CURRENT_USERNAME);
        }

        // The whole load, including record type lookup, validation and replica writes, runs with
        // admin privileges; only the write attribution set above reflects the real user.
        springSecurityContext.runAsAdmin(() -> {
            loadUpdates(updates, context, shouldBatchUpdates, resultBuilder);
        });
    }

    /**
     * Runs in order: refresh definitions, validate, claim a reservation if needed, load, check the
     * replica row limit, then report metrics and events. Each stage removes failing updates and
     * records them in the builder before the next stage runs.
     */
    private void loadUpdates(
            List<RecordDataLoadUpdate> updates,
            ReplicaLoadContext context,
            boolean shouldBatchUpdates,
            RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
        // Replaces each update's definition with the latest stored one. This call sits outside the
        // try below, so a lookup failure propagates up to the public method, which fails all
        // remaining updates.
        setLatestRecordTypeOnUpdates(updates);
        logRecordLoadUpdates(updates);
        // One start time is shared by validation, loading and invalidation, so reported durations
        // cover the whole request, not a single attempt.
        Long startTime = clock.millis();
        final List<RecordDataLoadUpdate> validatedUpdates;
        try {
            // Validators have already recorded or invalidated whatever they removed; an empty
            // result means there is nothing left to load.
            validatedUpdates = validateUpdatesBeforeLoad(updates, context, startTime, shouldBatchUpdates, resultBuilder);
            if (validatedUpdates.isEmpty()) {
                return;
            }
        } catch (Exception e) {
            // this should never happen but if it does, invalidate all given updates
            immediateSyncInvalidator.invalidateRecordTypesAndPersistErrors(updates, e, context, startTime, resultBuilder);
            return;
        }

        // Try-with-resources accepts a null resource and simply skips close(), so a reservation
        // supplied by the caller is used but never closed here.
        boolean shouldClaimReservation = context.getReservation() == null;
        // Immediate Sync shouldn't claim or close a Reservation if one has already been provided
        try (Reservation reservationClaimedByImmediateSync = shouldClaimReservation ? dataClientReservationSupplier.claim(ReservationSource.SYNC_RECORDS) : null){
            Reservation reservation = shouldClaimReservation ? reservationClaimedByImmediateSync : context.getReservation();
            try {
                List<RecordDataLoadUpdate> successfulUpdates;
                // In unbatched mode every update returned by loadUpdatesInner is marked successful
                // in one call; in batched mode batchLoadUpdates marks whole updates itself as
                // their last batch commits.
                if (!shouldBatchUpdates) {
                    successfulUpdates = loadUpdatesInner(validatedUpdates, context, startTime, resultBuilder, reservation);
                    resultBuilder.successfulUpdates(successfulUpdates);
                } else {
                    // set resultBuilder.successfulUpdate() for each batched update that is successful
                    successfulUpdates = batchLoadUpdates(validatedUpdates, context, startTime, resultBuilder, reservation);
                }
                // Runs after the commit, so rows are already written when a record type is found
                // over its limit. A non-null result returns early and skips the success metrics
                // and events for every update, not only the offending ones.
                RecordDataSyncException rowLimitException = checkAndInvalidateSyncsExceedingRowLimit(validatedUpdates, context, startTime, resultBuilder);
                if (rowLimitException != null) {
                    return;
                }

                if (!successfulUpdates.isEmpty()) {
                    Long endTime = clock.millis();
                    // Response time is measured from the start of loadUpdates, so it includes
                    // validation, source reads and all retry sleeps.
                    replicaInteractionPrometheusMetrics.logLoadUpdatesToReplicaResponseTimes(context.getSourceWriteOrigin(), endTime - startTime);
                    // Counted from validatedUpdates, which in batched mode has already had failed
                    // updates removed by batchLoadUpdates. For example, updates of 3 and 5 changed
                    // ids add 8 rows.
                    int totalRecordRowsUpdated = validatedUpdates.stream()
                            .map(RecordDataLoadUpdate::getChangedIds)
                            .mapToInt(Set::size)
                            .sum();
                    replicaInteractionPrometheusMetrics.incrementNumRecordTypesProcessed(context.getSourceWriteOrigin(), validatedUpdates.size());
                    replicaInteractionPrometheusMetrics.incrementNumRecordRowsUpdated(context.getSourceWriteOrigin(), totalRecordRowsUpdated);
                    // In batched mode successfulUpdates holds one entry per committed batch, so
                    // product metrics and events are emitted per batch rather than per original
                    // update.
                    logUpdateProductMetricsSuccess(successfulUpdates, context, endTime - startTime);

                    for (RecordDataLoadUpdate successfulUpdate : successfulUpdates) {
                        String recordTypeUuid = successfulUpdate.getRecordTypeDef().getUuid();
                        Set<Object> ids = successfulUpdate.getChangedIds();
                        // Each event carries the record type UUID, the changed ids of that update
                        // or batch, and the code of the cause recorded in the context.
                        SyncEventInfo syncEventInfo = SyncEventInfo.builder(recordTypeUuid)
                                .recordIdentifiers(ids)
                                .replicaLoadCauseCode(context.getReplicaLoadCause().getCode())
                                .build();
                        // The cast lets the record-specific event type be passed to the generic
                        // broadcaster.
                        eventBroadcaster.notify((EventType) RecordSyncEventType.IMMEDIATE_SYNC_SUCCESS, syncEventInfo);
                    }
                }
            } catch (Exception e) {
                // Any failure while loading or reporting invalidates all validated updates,
                // passing along the reservation used for the load.
                immediateSyncInvalidator.invalidateRecordTypesAndPersistErrors(validatedUpdates, e, context, startTime, resultBuilder, reservation);
            }
        } catch (Exception e) {
            // error claiming or closing the reservation claimed by ImmediateSync
            immediateSyncInvalidator.invalidateRecordTypesAndPersistErrors(validatedUpdates, e, context, startTime, resultBuilder);
        }
    }

    /**
     * Splits each update's changed ids into chunks of the per-transaction maximum and loads them
     * one chunk at a time. It returns the per-chunk updates that committed and removes fully or
     * partly failed updates from validatedUpdates.
     */
    private List<RecordDataLoadUpdate> batchLoadUpdates(
            List<RecordDataLoadUpdate> validatedUpdates,
            ReplicaLoadContext context,
            Long startTime,
            RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder,
            Reservation reservation) {
        // Iterates over a copy because validatedUpdates is modified inside the loop; removing from
        // the list being iterated would throw ConcurrentModificationException.
        List<RecordDataLoadUpdate> validatedUpdatesForBatching = new ArrayList<>(validatedUpdates);

        List<RecordDataLoadUpdate> successfulUpdates = new ArrayList<>();

        for (RecordDataLoadUpdate recordDataLoadUpdate : validatedUpdatesForBatching) {
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition = recordDataLoadUpdate.getRecordTypeDef();

            // Chunk membership follows the iteration order of the changed-id set. For example,
            // 2500 ids with a maximum of 1000 give chunks of 1000, 1000 and 500.
            List<Object> changedIdsArray = new ArrayList<>(recordDataLoadUpdate.getChangedIds());
            List<List<Object>> changedIdsBatches = Lists.partition(changedIdsArray, syncConfig.getMaxNumRowUpdatesPerTransaction());

            for (int i = 0; i < changedIdsBatches.size(); i++) {
                List<Object> changedIdsBatch = changedIdsBatches.get(i);
                List<RecordDataLoadUpdate> replicaUpdatesPerBatch = new ArrayList<>();
                // Each chunk becomes a fresh single-update list with the same definition, so
                // loadUpdatesInner and the invalidator see only that chunk's ids.
                replicaUpdatesPerBatch.add(new RecordDataLoadUpdate(recordTypeDefinition, new HashSet<>(changedIdsBatch)));

                List<RecordDataLoadUpdate> batchSuccessfulUpdate;
                try {
                    // Earlier chunks of the same update stay committed even if a later chunk
                    // fails; their per-chunk updates remain in successfulUpdates, but the whole
                    // update is never marked successful.
                    batchSuccessfulUpdate = loadUpdatesInner(replicaUpdatesPerBatch, context, startTime, resultBuilder, reservation);
                    // If we did not synchronize any records we should be done with further processing.
                    if (batchSuccessfulUpdate.isEmpty()) {
                        // An empty result means loadUpdatesInner dropped the chunk as unretriable
                        // and already invalidated it; removing the update here keeps it out of the
                        // later row-limit check and metrics.
                        validatedUpdates.remove(recordDataLoadUpdate);
                        break;
                    }
                } catch (Exception e) {
                    // Only the failing chunk is passed to the invalidator, not the whole original
                    // update.
                    immediateSyncInvalidator.invalidateRecordTypesAndPersistErrors(replicaUpdatesPerBatch, e, context, startTime, resultBuilder, reservation);
                    validatedUpdates.remove(recordDataLoadUpdate);
                    // Skip the remaining batches of this update and continue with the next RecordDataLoadUpdate.
                    break;
                }

                // If successful, add each batch to successfulUpdates
                successfulUpdates.addAll(batchSuccessfulUpdate);

                // Once the last batch of this update has succeeded, mark the whole update as successful.
                if (i == changedIdsBatches.size() - 1) {
                    resultBuilder.successfulUpdate(recordDataLoadUpdate);
                }
            }
        }
        return successfulUpdates;
    }

    /**
     * The detail string is built only when debug logging is enabled, which avoids streaming every
     * id set on normal runs.
     */
    private void logRecordLoadUpdates(List<RecordDataLoadUpdate> replicaUpdates) {
        if (LOG.isDebugEnabled()) {
            String updateDetails = replicaUpdates.stream().map(recordDataLoadUpdate -> {
                SupportsReadOnlyReplicatedRecordType recordTypeDefinition = recordDataLoadUpdate.getRecordTypeDef();
                return "{recordTypeUuid: " + recordTypeDefinition.getUuid() + ", sourceUuid: "
                        + recordTypeDefinition.getSourceConfiguration().getSourceUuid() + ", identifiers: " +
                        recordDataLoadUpdate.getChangedIds().toString() + "}";
            }).collect(Collectors.joining(", "));
            // Goes through the sensitive logger because the message contains record identifiers.
            LOG.sensitive().debug("Given the following updates: " + updateDetails);
        }
    }

    /*
        Fetch the source data of the updates, add it to a sync transaction and commit it.
        The commit is retried with exponential backoff while it is retriable and updates remain.
        Returns the updates that were not dropped as unretriable.
    */
    private List<RecordDataLoadUpdate> loadUpdatesInner(
            List<RecordDataLoadUpdate> updates,
            ReplicaLoadContext replicaLoadContext,
            Long startTime,
            RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder,
            Reservation reservation) throws Exception {
        // Upper bound on total retry time; it is checked only after a failed commit, so an attempt
        // in progress is never interrupted.
        int maxRetryMilliseconds = syncConfig.getAdsSyncLockRetryMaxDurationMilliseconds();
        int numAttempts = 1;
        final long startMillis = System.currentTimeMillis();
        // Initial backoff; see EXPONENTIAL_BACKOFF_FACTOR for how it grows after each failed
        // commit.
        long sleepMillis = 5L;

        // Source batches read in the latest attempt, one per update
        List<Batch> sourceBatches = new ArrayList<>();

        AdsSyncCommitResult commitResult;
        do {
            // A new SyncTransaction is created for each attempt
            SyncTransaction syncTransaction = syncedPrimaryKeysLoader.createSyncTransaction(replicaLoadContext.getUserNameForReplicaWrite(), reservation);

            // Unique record type UUIDs of the current updates
            final Set<String> uniqueRecordTypeUuids = updates.stream()
                    .map(update -> update.getRecordTypeDef().getUuid())
                    .collect(Collectors.toSet());

            // Fetch the current sync lock rows for all record types, used throughout this attempt
            Map<String, SyncLockRow> recordTypeToSyncLockRows = populateSyncLockRows(uniqueRecordTypeUuids);
            nemesisProvider.get().immediateSync_betweenSyncLockReadAndValidityCheck();

            // Record types whose synced data is currently invalid
            Set<String> recordTypesWithInvalidSync = populateRecordTypesWithInvalidSync(uniqueRecordTypeUuids);

            final List<RecordDataLoadUpdate> finalCurrentUpdates = updates;
            TracingHelper.traceDangerousDebug("ImmediateSyncServiceImpl#addBatchesToSyncTransaction", () -> {
                // Cleared first so a retry replaces, rather than appends to, the batches of the
                // previous attempt.
                sourceBatches.clear();
                // Fetching before adding keeps sourceBatches index-aligned with
                // finalCurrentUpdates, which addBatchesToSyncTransaction relies on.
                sourceBatches.addAll(fetchUpdatedSourceData(finalCurrentUpdates, replicaLoadContext, recordTypesWithInvalidSync, recordTypeToSyncLockRows));
                addBatchesToSyncTransaction(finalCurrentUpdates, sourceBatches, syncTransaction, recordTypesWithInvalidSync, recordTypeToSyncLockRows);
                return null;
            });

            // Post-increment passes the current attempt number, 1 on the first pass, and then
            // counts up.
            nemesisProvider.get().immediateSync_beforeCommit(numAttempts++);
            // Try committing the SyncTransaction
            commitResult = TracingHelper.traceDebug("SyncTransaction#commit", syncTransaction::commit);

            // Drop the record types whose updates cannot be retried
            List<RecordDataLoadUpdate> originalUpdates = new ArrayList<>(updates);
            // Stream.toList returns an unmodifiable list, so updates must not be mutated from here
            // on.
            updates = filterOutRecordTypesForUnretriableUpdates(updates, commitResult.getRecordTypesWithUnretriableUpdates());

            // Invalidate the sync for all record types with unretriable updates
            Set<String> recordTypesWithUnretriableUpdates = commitResult.getRecordTypesWithUnretriableUpdates();
            if (!recordTypesWithUnretriableUpdates.isEmpty()) {
                // Get original update objects from originalUpdates for the invalid record types
                List<RecordDataLoadUpdate> preservedInvalidUpdates = originalUpdates.stream().filter(update -> recordTypesWithUnretriableUpdates.contains(update.getRecordTypeDef().getUuid())).toList();
                immediateSyncInvalidator.invalidateRecordTypesAndPersistErrors(preservedInvalidUpdates, commitResult.getException(), replicaLoadContext, startTime, resultBuilder, reservation);
            }

            if (!commitResult.wasSuccessful()) {
                // Throws the commit's exception once the elapsed time exceeds the maximum;
                // otherwise the retry metric is counted and the loop sleeps before the next
                // attempt.
                checkForTimeout(maxRetryMilliseconds, startMillis, commitResult);
                if (LOG.isInfoEnabled()) {
                    LOG.sensitive().info(String.format(
                            "Commit unsuccessful. Sleeping for %s seconds",
                            sleepMillis / 1000));
                }
                // The grown value is kept for the next failure, so consecutive failures wait
                // longer each time.
                sleepMillis = sleep(sleepMillis);
            }
        } while (commitResult.isRetriable() && !updates.isEmpty());
        
        // On success, report the source rows that were written for each update
        if (commitResult.wasSuccessful()) {
            // Source rows are added to the result only after a successful commit.
            addSourceBatchRowsByRecordTypeToResultBuilder(updates, sourceBatches, resultBuilder);
        }

        // Returns only the updates still present after unretriable record types were filtered out;
        // an empty list tells batchLoadUpdates that nothing in the chunk committed.
        return updates;
    }

    /**
     * Helper method to populate the source read data by record type UUID in the result builder.
     * This ensures we capture the actual source data used during the sync operation.
     *
     * @param updates The list of updates being processed
     * @param sourceBatches The source data that was read for each update
     * @param resultBuilder The result builder to populate
     */
    private void addSourceBatchRowsByRecordTypeToResultBuilder(
            List<RecordDataLoadUpdate> updates,
            List<Batch> sourceBatches,
            RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
        
        // Index i of updates must correspond to index i of sourceBatches, because rows are paired
        // purely by position.
        if (updates.size() != sourceBatches.size()) {
            throw new IllegalArgumentException("updates and sourceBatches are not the same length");
        }

        Map<String, List<Map<String, Object>>> updatedSourceRowsByRecordTypeUuid = new HashMap<>();
        
        for (int i = 0; i < updates.size(); i++) {
            RecordDataLoadUpdate update = updates.get(i);
            Batch batch = sourceBatches.get(i);
            
            // Keyed by record type UUID, so if two updates share a type, the rows of the later one
            // replace those of the earlier.
            updatedSourceRowsByRecordTypeUuid.put(
                    update.getRecordTypeDef().getUuid(),
                    batch.getRows());
        }
        
        resultBuilder.addUpdatedSourceRowsByRecordTypeUuid(updatedSourceRowsByRecordTypeUuid);
    }

    /**
     * Filter out updates for record types whose updates cannot be retried.
     *
     * This is a helper method for the retry loop in ImmediateSync, so that unretriable updates are not attempted again.
     *
     * @param updates                A list of updates
     * @param recordTypesForUnretriableUpdates A set of record type UUIDs
     * @return A list of updates, with record types provided removed
     */
    private List<RecordDataLoadUpdate> filterOutRecordTypesForUnretriableUpdates(List<RecordDataLoadUpdate> updates, Set<String> recordTypesForUnretriableUpdates) {
        // Matches on record type UUID, so every update for an unretriable type is removed, not
        // just the one that failed.
        return updates.stream()
                .filter(update -> !recordTypesForUnretriableUpdates.contains(update.getRecordTypeDef().getUuid()))
                .toList();
    }

    /**
     * Helper method to fetch the current sync lock row for each given record type.
     *
     * @param recordTypeUuids Set of record type UUIDs to fetch lock rows for
     * @return Map from record type UUID to SyncLockRow
     */
    private Map<String, SyncLockRow> populateSyncLockRows(Set<String> recordTypeUuids) {
        // Performs one lock-row lookup per distinct record type; the caller passes a set, so each
        // type is looked up once per attempt.
        Map<String, SyncLockRow> recordTypeToSyncLockRows = new HashMap<>();
        for (String recordTypeUuid : recordTypeUuids) {
            SyncLockRow syncLockRow = syncLockHelper.getCurrentRow(recordTypeUuid);
            recordTypeToSyncLockRows.put(recordTypeUuid, syncLockRow);
        }
        return recordTypeToSyncLockRows;
    }

    /**
     * Checks each record type's synced-data validity and returns the invalid ones, which then skip
     * live writes and, outside the write-primary-keys phase, skip source reads.
     */
    private Set<String> populateRecordTypesWithInvalidSync(Set<String> recordTypeUuids) {
        Set<String> recordTypesWithInvalidSync = new HashSet<>();
        for (String recordTypeUuid : recordTypeUuids) {
            if (!syncedDataValidityHelper.isValid(recordTypeUuid)) {
                recordTypesWithInvalidSync.add(recordTypeUuid);
            }
        }

        // Logs the invalid set only when it is non-empty, keeping the common all-valid case quiet.
        if (!recordTypesWithInvalidSync.isEmpty()) {
            LOG.nonSensitive().info(ImmediateSyncLoggingString.RECORD_TYPES_WITH_INVALID_SYNC, recordTypesWithInvalidSync);
        }
        return recordTypesWithInvalidSync;
    }

    /**
     * Throws the commit's own exception on timeout, so callers see the underlying cause rather
     * than a timeout-specific error. For example, with a 2000 ms maximum, the first failure after
     * 2000 ms elapsed aborts the retries.
     */
    private void checkForTimeout(int maxRetryMilliseconds, long startMillis, AdsSyncCommitResult commitResult)
            throws Exception {
        if (System.currentTimeMillis() - startMillis > maxRetryMilliseconds) {
            LOG.nonSensitive().error(ImmediateSyncLoggingString.IMMEDIATE_SYNC_RETRY_FAILED);
            replicaInteractionPrometheusMetrics.incrementNumRyowTimeouts();
            throw commitResult.getException();
        }
        // Reached only when not timed out; counts this failed commit as a retry.
        if (!commitResult.wasSuccessful()) {
            replicaInteractionPrometheusMetrics.incrementNumRyowRetries();
        }
    }

    /**
     * Adds each update's source batch to the transaction. The record type's sync lock phase and
     * validity decide which copies are written: live, shadow, both, or just the ids still pending
     * sync.
     */
    private void addBatchesToSyncTransaction(
            List<RecordDataLoadUpdate> updates,
            List<Batch> sourceBatches,
            SyncTransaction syncTransaction,
            Set<String> recordTypesWithInvalidSync,
            Map<String, SyncLockRow> recordTypeToSyncLockRows) {

        // Process each update using its corresponding batch
        for (int i = 0; i < updates.size(); i++) {
            RecordDataLoadUpdate update = updates.get(i);
            Batch batch = sourceBatches.get(i);
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition = update.getRecordTypeDef();
            String recordTypeUuid = recordTypeDefinition.getUuid();

            // The phase of the sync lock row decides how the rows are written while a bulk load may run concurrently
            SyncLockRow syncLockRow = recordTypeToSyncLockRows.get(recordTypeUuid);
            // The map was filled from the same record types as these updates, so a row is expected
            // for each; a missing entry would fail here.
            SyncLockPhase syncLockPhase = syncLockRow.syncLockPhase();

            switch (syncLockPhase) {
                // While the updated primary keys are being written, also update the 'shadow' version of the data
                case WRITE_UPDATED_PRIMARY_KEYS_PHASE:
                    LOG.nonSensitive().debug(ImmediateSyncLoggingString.IMMEDIATE_SYNC_CONCURRENT_BULK_LOAD_WRITE_PKS_PHASE);
                    // For example, an invalid record type in this phase gets a shadow-only write,
                    // while a valid one gets both live and shadow written from the same batch.
                    if (recordTypesWithInvalidSync.contains(recordTypeUuid)) {
                        // Add the batched source data to the sync transaction, but only update the 'shadow' version of the data.
                        syncTransaction.updateShadow(recordTypeDefinition, batch, update.getChangedIds());
                        break;
                    }
                    syncTransaction.updateLiveAndShadow(recordTypeDefinition, batch, update.getChangedIds());
                    break;

                // While loading, remember which records still require sync
                case LOADING_PHASE:
                    // Track the updated ids as requiring sync, and update the 'live' data only if the sync is valid
                    LOG.nonSensitive().debug(ImmediateSyncLoggingString.IMMEDIATE_SYNC_CONCURRENT_BULK_LOAD_LOADING_PHASE);
                    // Ids are recorded as needing sync even when the record type is invalid, so
                    // they can be picked up once loading finishes; the set is copied before being
                    // handed over.
                    syncTransaction.addToPksRequiringSync(recordTypeUuid, new HashSet<>(update.getChangedIds()));
                    if (!recordTypesWithInvalidSync.contains(recordTypeUuid)) {
                        syncTransaction.updateLive(recordTypeDefinition, batch, update.getChangedIds());
                    }
                    break;
                // Any other phase writes only live data, and only for valid types; invalid types
                // here received an empty batch and write nothing.
                default:
                    // If the sync lock is not in any of the above phases, only update the 'live' data if the sync is valid
                    if (!recordTypesWithInvalidSync.contains(recordTypeUuid)) {
                        syncTransaction.updateLive(recordTypeDefinition, batch, update.getChangedIds());
                    }
            }
            // Runs for every update, whatever the phase and even when no rows were written,
            // passing the lock row read at the start of the attempt.
            syncTransaction.updateSyncLockForImmediateSync(syncLockRow);
        }
    }

    /*
    Reads the changed rows of each update from its source, returning one batch per update in the same order.
     */
    private List<Batch> fetchUpdatedSourceData(
            List<RecordDataLoadUpdate> updates,
            ReplicaLoadContext replicaLoadContext,
            Set<String> recordTypesWithInvalidSync,
            Map<String, SyncLockRow> recordTypeToSyncLockRows) {
        List<Batch> sourceData = new ArrayList<>(updates.size());
        for (RecordDataLoadUpdate update : updates) {
            String recordTypeUuid = update.getRecordTypeDef().getUuid();
            SyncLockPhase currentSyncLockPhase = recordTypeToSyncLockRows.get(recordTypeUuid).syncLockPhase();
            if (recordTypesWithInvalidSync.contains(recordTypeUuid) && !SyncLockPhase.WRITE_UPDATED_PRIMARY_KEYS_PHASE.equals(currentSyncLockPhase)) {
                // If the record type has invalid sync and is not in WRITE_UPDATED_PRIMARY_KEYS_PHASE,
                // add an empty batch to preserve index mapping with updates but avoid reading unnecessary data
                sourceData.add(new Batch(List.of()));
                continue;
            }
            // Only record types that are valid, or in the write-primary-keys phase, are read; a
            // reader is built from each update's own source configuration.
            ByIdSourceDataReader byIdReader = sourceDataReaderFactory.getByIdReader(update.getRecordTypeDef().getSourceConfiguration(), recordTypeUuid);
            Batch batch = readFromSource(replicaLoadContext, update, byIdReader);
            sourceData.add(batch);
        }
        return sourceData;
    }

    /**
     * Tries one read and, for a runtime failure the retry helper accepts, hands the same supplier
     * to its retry loop; failures it rejects are rethrown unchanged.
     */
    private Batch readFromSource(ReplicaLoadContext replicaLoadContext, RecordDataLoadUpdate update, ByIdSourceDataReader byIdReader) {
        SupportsReadOnlyReplicatedRecordType recordTypeDef = update.getRecordTypeDef();
        // Wrapped in a supplier so the exact same read, with the same ids and context, can be
        // re-run by the retry loop.
        Supplier<Batch> sourceRead = () -> byIdTransformingSourceReader.read(byIdReader, recordTypeDef, update.getChangedIds(), replicaLoadContext);
        try {
            Batch sourceReadGet = sourceRead.get();
            // A first-try success is logged as a retry success with an attempt count of 1.
            metricsLogger.logImmediateSyncRecordRetrySuccess(recordTypeDef.getSourceConfiguration().getSourceType(), 1);
            return sourceReadGet;

        } catch (RuntimeException exception) {
            if (immediateSyncSourceReadRetryHelper.shouldRetry(exception)) {
                RetryResult<Batch> result = immediateSyncSourceReadRetryHelper.retryLoop(exception, sourceRead, recordTypeDef);
                // Whatever the retry loop returns becomes the batch; its handling of exhausted
                // retries lies within the helper.
                return result.getResult();
            }
            throw exception;
        }
    }

    /**
     * Swaps each update's definition in place for the latest one stored, so validation and loading
     * use current replica settings rather than those captured when the update was created.
     */
    private void setLatestRecordTypeOnUpdates(List<RecordDataLoadUpdate> updates) {
        updates.forEach(update -> {
            String recordTypeUuid = update.getRecordTypeDef().getUuid();
            try {
                update.setRecordTypeDef(
                        springSecurityContext.runAsAdmin(() -> recordTypeLookup.getByUuid_readOnly(recordTypeUuid)));
            } catch (Exception e) {
                // The first failed lookup stops the loop, leaving later updates with their old
                // definitions, and the wrapped exception names the record type that failed.
                throw new RuntimeException(String.format("Immediate Sync failed because Record Type %s could not be retrieved", recordTypeUuid), e);
            }
        });
    }

    /**
     * Runs three filters in order, each taking the survivors of the previous one; the schema
     * check, which calls out to source validation, therefore sees only updates that passed the
     * cheaper checks.
     */
    private List<RecordDataLoadUpdate> validateUpdatesBeforeLoad(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context, Long startTime,
                                                                 boolean shouldBatchUpdates, RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
        List<RecordDataLoadUpdate> syncEnabledRecordUpdates = ensureAllUpdatesForSyncEnabledRecords(updates, resultBuilder);
        List<RecordDataLoadUpdate> validatedUpdates = checkAndInvalidateSyncsExceedingUpdateLimit(syncEnabledRecordUpdates, context, startTime, shouldBatchUpdates, resultBuilder);
        return checkAndInvalidateSyncsWithSchemaMismatch(validatedUpdates, context, startTime, resultBuilder);
    }

    /**
     * Splits updates by whether replica is enabled on the refreshed definition. Disabled ones are
     * reported as errors directly on the builder instead of going through the invalidator.
     */
    private List<RecordDataLoadUpdate> ensureAllUpdatesForSyncEnabledRecords(@Nonnull List<RecordDataLoadUpdate> updates,
                                                                             RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
        List<RecordDataLoadUpdate> validatedUpdates = new ArrayList<>();
        List<RecordDataLoadUpdate> nonSyncedUpdates = new ArrayList<>();
        updates.forEach(update -> {
            if (update.getRecordTypeDef().getIsReplicaEnabled()) {
                validatedUpdates.add(update);
            } else {
                nonSyncedUpdates.add(update);
            }
        });

        if (!nonSyncedUpdates.isEmpty()) {
            resultBuilder.errorUpdates(new NonSyncedRecordTypeException(), nonSyncedUpdates);
        }
        return validatedUpdates;
    }


    private List<RecordDataLoadUpdate> checkAndInvalidateSyncsExceedingUpdateLimit(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context, Long startTime,
                                                                                   boolean shouldBatchUpdates, RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
        // The limit depends on the mode. For example, with a per-transaction limit of 1000, an
        // update of 1500 ids is invalidated when unbatched, but is accepted when batched if the
        // batching limit is larger.
        int maxNumRowUpdates = shouldBatchUpdates ? syncConfig.getMaxNumRowUpdatesWithBatching() : syncConfig.getMaxNumRowUpdatesPerTransaction();
        List<RecordDataLoadUpdate> validatedUpdates = new ArrayList<>();
        List<RecordDataLoadUpdate> invalidUpdates = new ArrayList<>();
        updates.forEach(update -> {
            // Strictly greater, so an update exactly at the limit is still loaded.
            if (update.getChangedIds().size() > maxNumRowUpdates) {
                invalidUpdates.add(update);
            } else {
                validatedUpdates.add(update);
            }
        });

        if (!invalidUpdates.isEmpty()) {
            // All oversized updates share one invalidation call and one exception that carries the
            // limit applied.
            immediateSyncInvalidator.invalidateRecordTypesAndPersistErrors(invalidUpdates, new SourceUpdateTooManyRowsException(maxNumRowUpdates), context, startTime,
                    resultBuilder);
        }
        return validatedUpdates;
    }

    /**
     * Validates each record type's synced source schema using cached fields. Updates whose
     * validator returns an exception are invalidated one at a time, and the rest are returned in
     * their original order.
     */
    private List<RecordDataLoadUpdate> checkAndInvalidateSyncsWithSchemaMismatch(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context, Long startTime,
                                                                                 RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
        return TracingHelper.traceDebug("ImmediateSyncServiceImpl#checkAndInvalidateReplicasWithSchemaMismatch", () -> {
            List<RecordDataLoadUpdate> validatedUpdates = new ArrayList<>();
            for (RecordDataLoadUpdate update : updates) {
                SupportsReadOnlyReplicatedRecordType recordTypeDefinition = update.getRecordTypeDef();
                UnretriableRecordDataSyncException unretriableRecordDataSyncException = validationSupplier.getSyncedRecordTypeSourceValidator(recordTypeDefinition).validateSyncedSourceWithFieldCaching(recordTypeDefinition);
                if (unretriableRecordDataSyncException == null) {
                    validatedUpdates.add(update);
                } else {
                    immediateSyncInvalidator.invalidateRecordTypesAndPersistErrors(List.of(update),
                            unretriableRecordDataSyncException, context, startTime, resultBuilder);
                }
            }
            return validatedUpdates;
        });
    }

    /**
     * Counts synced rows for each loaded record type and invalidates updates for types above their
     * allowed maximum. Returns the invalidator's result, or null when every type is within its
     * limit.
     */
    private RecordDataSyncException checkAndInvalidateSyncsExceedingRowLimit(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context, Long startTime,
                                                                             RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
        return TracingHelper.traceDebug("ImmediateSyncServiceImpl#checkAndInvalidateReplicasExceedingRowLimit", () -> {
            Map<SupportsReadOnlyReplicatedRecordType, Integer> recordTypeToSyncedRowCount = syncedRecordsRowCountQuery.countSyncedRecordRows(
                    updates.stream()
                            .map(RecordDataLoadUpdate::getRecordTypeDef)
                            .toList()
            );

            // Strictly greater. For example, a limit of 1000 with 1001 synced rows marks that type
            // as over the threshold, while exactly 1000 does not.
            Set<String> recordTypeUuidsAboveThreshold = recordTypeToSyncedRowCount.entrySet().stream()
                    .filter(entry -> entry.getValue() > getMaxNumberOfRowsForValidation(context, entry.getKey()))
                    .map(entry -> entry.getKey().getUuid())
                    .collect(Collectors.toSet());

            // Only invalidate updates for record types that exceed the row count threshold
            List<RecordDataLoadUpdate> updatesToInvalidate = updates.stream()
                    .filter(update -> recordTypeUuidsAboveThreshold.contains(update.getRecordTypeDef().getUuid()))
                    .toList();

            if (!recordTypeUuidsAboveThreshold.isEmpty()) {
                // One exception lists every over-threshold type and is shared by all updates being
                // invalidated.
                Exception rowLimitException = new ExceedsReplicaRowLimitException(
                        new ReplicaUpdateExceedsRowCountException(recordTypeUuidsAboveThreshold)
                );
                return immediateSyncInvalidator.invalidateRecordTypesAndPersistErrors(
                        updatesToInvalidate, rowLimitException, context, startTime, resultBuilder);
            }

            return null;
        });
    }

    /**
     * Record types with rolling sync enabled in this context get the buffered maximum; all others
     * get the plain maximum record count.
     */
    private int getMaxNumberOfRowsForValidation(ReplicaLoadContext context, SupportsReadOnlyReplicatedRecordType recordType) {
        return context.isRollingSyncEnabledForRecord(recordType) ? syncConfig.getMaxNumberOfRecordsWithBuffer() : syncConfig.getMaxNumberOfRecords();
    }

    /**
     * Blocks the calling thread, then returns the next delay. An InterruptedException propagates
     * out of loadUpdatesInner and ends up in the caller's invalidation handling.
     */
    private static long sleep(long sleepMillis) throws InterruptedException {
        Thread.sleep(sleepMillis);
        // Compound assignment narrows the double product back to long, dropping the fraction: 12
        // ms becomes 19, not 19.2.
        sleepMillis *= EXPONENTIAL_BACKOFF_FACTOR;
        return sleepMillis;
    }

    /**
     * Every update gets the same duration, measured over the whole request, along with its own
     * changed-id count and its source type and subtype.
     */
    private void logUpdateProductMetricsSuccess(List<RecordDataLoadUpdate> updates, ReplicaLoadContext context, long duration) {
        // Log a success metric for each update
        for (RecordDataLoadUpdate update : updates) {
            ReadOnlyRecordSource source = update.getRecordTypeDef().getSourceConfiguration();
            recordReplicaLoadMetricsLogger.logRecordUpdateSuccess(source.getSourceType(), source.getSourceSubType(), context, update.getChangedIds().size(), duration);
        }
    }
}
