/*
 * Loads changed source rows into the replica for synced record types and records what happened to
 * each update. A public entry point picks batched or unbatched loading from the total changed-id
 * count, then runs the load as admin. The load refreshes each update's record type and replica
 * metadata, drops non-synced, oversized and schema-mismatched updates, and hands the rest to
 * loadUpdatesInner. That method reads the source by id and commits a replica transaction, retrying
 * with exponential backoff. Most failure paths end in invalidateRecordTypesAndPersistErrors, which
 * invalidates replica metadata, cleans up shadow metadata and may write failed load events, all
 * recorded in the RecordUpdateServiceResultBuilder that each entry point builds.
 */
package com.torneno.record.service;

import com.appian.data.client.AdsMergeConflictException;
import com.appian.data.client.AdsUserInputException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.recordloaders.RecordTypeDataUnloader;
import com.torneno.record.data.recordloaders.RecordTypeIdLoader;
import com.torneno.record.data.recordloaders.ReplicaCommitResultAds;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.ReplicaMetadataController;
import com.torneno.record.data.recordloaders.ReplicaTransaction;
import com.torneno.record.data.recordloaders.RetryResult;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.datasync.error.ExceedsReplicaRowLimitException;
import com.torneno.record.datasync.error.NonSyncedRecordTypeException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceUpdateTooManyRowsException;
import com.torneno.record.datasync.error.UnretriableRecordDataSyncException;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replica.RecordReplicaStatus;
import com.torneno.record.replica.RecordSyncAlertEmailer;
import com.torneno.record.replicainteraction.ReplicaInteractionPrometheusMetrics;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriter;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.replicaupdate.ByIdTransformingSourceReader;
import com.torneno.record.replicaupdate.LogRyowVsBulk;
import com.torneno.record.service.RecordUpdateServiceResult.RecordUpdateServiceResultBuilder;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.TracingHelper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Moves record data updates from the source to the replica. It also retries operations
 * upon failure, and populates errors and statuses when things fail.
 */
public class RecordReplicaUpdateService implements RecordUpdateService {
    private static final Logger LOG = Logger.getLogger(RecordReplicaUpdateService.class);

    /**
     * Multiplier for each retry sleep in loadUpdatesInner and deleteShadowMetadataIfPresent. Both
     * start at 5 ms, and the cast to long truncates, so the sleeps run 5, 8, 12, 19, 30 ms and so
     * on.
     */
    private static final double EXPONENTIAL_BACKOFF_FACTOR = 1.6;
    /**
     * Error code that deleteShadowMetadataIfPresent treats as retryable when it is carried by an
     * AdsUserInputException. Any other code from that exception is rethrown at once.
     */
    public static final String CANNOT_DELETE_ATTRIBUTE_IN_VIEW_ERROR_CODE = "APNX-3-1000-0E0";

    private final SourceDataReaderFactory sourceDataReaderFactory;
    private final RecordTypeIdLoader recordTypeIdLoader;
    private final SpringSecurityContext springSecurityContext;
    private final RecordsFeatureToggle recordsFeatureToggle;
    private final SyncConfig syncConfig;
    /**
     * Its hook is called just before every commit attempt in loadUpdatesInner, with the attempt
     * number counting up from 1.
     */
    private final ReplicaUpdateNemesisProvider nemesisProvider;
    private final ReplicaCountsQueryExecutor replicaCountsQueryExecutor;
    private final ReplicatedRecordTypeLookup recordTypeLookup;
    private final ReplicaInteractionPrometheusMetrics replicaInteractionPrometheusMetrics;
    private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
    private final ByIdTransformingSourceReader byIdTransformingSourceReader;
    private final ReplicaMetadataController replicaMetadataController;
    private final ReplicaEventWriter replicaEventWriter;
    private final ReplicaLoadErrorWriter replicaLoadErrorWriter;
    private final SyncedRecordTypeValidationSupplier validationSupplier;
    private final RecordTypeDataUnloader recordTypeDataUnloader;
    /**
     * Supplies the start and end times used for load events, logs and duration metrics. The retry
     * deadlines use System.currentTimeMillis instead.
     */
    private final Clock clock;
    private final ReplicaLoadEventService<ReplicaLoadEvent> replicaLoadEventService;
    private final ReplicaMetadataService replicaMetadataService;
    private final RecordSyncAlertEmailer recordSyncAlertEmailer;
    private final FeatureToggleClient featureToggleClient;
    private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
    private final ImmediateSyncSourceReadRetryHelper immediateSyncSourceReadRetryHelper;
    private final ImmediateSyncRecordRetryMetricsLogger metricsLogger;

    /**
     * Only stores the collaborators. No work is done until one of the load methods is called.
     */
    public RecordReplicaUpdateService(
            SourceDataReaderFactory sourceDataReaderFactory,
            RecordTypeIdLoader recordTypeIdLoader,
            SpringSecurityContext springSecurityContext,
            ReplicaUpdateNemesisProvider nemesisProvider,
            RecordsFeatureToggle recordsFeatureToggle,
            SyncConfig syncConfig,
            ReplicaCountsQueryExecutor replicaCountsQueryExecutor,
            ReplicatedRecordTypeLookup recordTypeLookup,
            ReplicaInteractionPrometheusMetrics replicaInteractionPrometheusMetrics,
            RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
            ByIdTransformingSourceReader byIdTransformingSourceReader,
            ReplicaMetadataController replicaMetadataController,
            ReplicaEventWriter replicaEventWriter,
            ReplicaLoadErrorWriter replicaLoadErrorWriter,
            SyncedRecordTypeValidationSupplier validationSupplier,
            RecordTypeDataUnloader recordTypeDataUnloader,
            Clock clock,
            ReplicaLoadEventService<ReplicaLoadEvent> replicaLoadEventService,
            ReplicaMetadataService replicaMetadataService,
            RecordSyncAlertEmailer recordSyncAlertEmailer,
            FeatureToggleClient featureToggleClient,
            RecordAdsExceptionTranslator recordAdsExceptionTranslator,
            ImmediateSyncSourceReadRetryHelper immediateSyncSourceReadRetryHelper,
            ImmediateSyncRecordRetryMetricsLogger metricsLogger) {
        this.sourceDataReaderFactory = sourceDataReaderFactory;
        this.recordTypeIdLoader = recordTypeIdLoader;
        this.springSecurityContext = springSecurityContext;
        this.nemesisProvider = nemesisProvider;
        this.recordsFeatureToggle = recordsFeatureToggle;
        this.syncConfig = syncConfig;
        this.replicaCountsQueryExecutor = replicaCountsQueryExecutor;
        this.recordTypeLookup = recordTypeLookup;
        this.replicaInteractionPrometheusMetrics = replicaInteractionPrometheusMetrics;
        this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
        this.byIdTransformingSourceReader = byIdTransformingSourceReader;
        this.replicaMetadataController = replicaMetadataController;
        this.replicaEventWriter = replicaEventWriter;
        this.replicaLoadErrorWriter = replicaLoadErrorWriter;
        this.validationSupplier = validationSupplier;
        this.recordTypeDataUnloader = recordTypeDataUnloader;
        this.clock = clock;
        this.replicaLoadEventService = replicaLoadEventService;
        this.replicaMetadataService = replicaMetadataService;
        this.recordSyncAlertEmailer = recordSyncAlertEmailer;
        this.featureToggleClient = featureToggleClient;
        this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
        this.immediateSyncSourceReadRetryHelper = immediateSyncSourceReadRetryHelper;
        this.metricsLogger = metricsLogger;
    }

    @Override
    public RecordUpdateServiceResult loadUpdatesWithoutBatches(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context) {
        final RecordUpdateServiceResultBuilder resultBuilder = new RecordUpdateServiceResultBuilder(updates);
        try {
            // Passing false means validation checks against the per-transaction row limit, and the
            // successful updates are handed to the builder as one group.
            loadUpdatesAsAdmin(updates, context, false, resultBuilder);
        } catch (Exception e) {
            // Any exception that escapes the load is handed to the builder. The caller therefore
            // always receives a built result rather than the exception.
            resultBuilder.exceptionForRemainingUpdates(e);
        }

        return resultBuilder.build();
    }

    @Override
    public RecordUpdateServiceResult loadUpdatesWithBatches(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context) {
        final RecordUpdateServiceResultBuilder resultBuilder = new RecordUpdateServiceResultBuilder(updates);
        try {
            // Passing true switches validation to the batching row limit and routes the load
            // through batchLoadUpdates.
            loadUpdatesAsAdmin(updates, context, true, resultBuilder);
        } catch (Exception e) {
            resultBuilder.exceptionForRemainingUpdates(e);
        }

        return resultBuilder.build();
    }

    @Override
    public RecordUpdateServiceResult loadUpdates(@NotNull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context) {
        if (shouldBatchUpdates(updates)) {
            return loadUpdatesWithBatches(updates, context);
        }

        return loadUpdatesWithoutBatches(updates, context);
    }

    /**
     * Decides whether to load the updates with batching or without: batching is used when the total number of changed ids exceeds
     * the maximum number of row updates per transaction.
     */
    private boolean shouldBatchUpdates(List<RecordDataLoadUpdate> updates) {
        // Sums across all updates, so several small updates can still trigger batching together.
        // Example: with a limit of 1000, updates of 600 and 500 ids total 1100, which exceeds
        // 1000, so batching is used. A total of exactly 1000 is not batched.
        long numChangedRecords = updates.stream()
                .mapToLong(update -> update.getChangedIds().size())
                .sum();
        return numChangedRecords > syncConfig.getMaxNumRowUpdatesPerTransaction();
    }

    private void loadUpdatesAsAdmin(
            @Nonnull List<RecordDataLoadUpdate> updates,
            ReplicaLoadContext context,
            boolean shouldBatchUpdates,
            RecordUpdateServiceResultBuilder resultBuilder) {
        // The source and source type name are set before the empty check, so even an empty result
        // carries them.
        resultBuilder.recordSource(context.getRecordSource());
        resultBuilder.sourceTypeName(context.getSourceTypeName());

        if (updates.isEmpty()) {
            LOG.debug("No updates to load to ADS");
            return;
        }

        try {
            // The caller's username is read before runAsAdmin switches context, so replica writes
            // are attributed to the calling user. If the lookup fails, it is only logged and the
            // context keeps whatever username it already held.
            context.setUserNameForReplicaWrite(springSecurityContext.getCurrentUsername());
        } catch (Exception e) {
            LOG.error("Could not get CurrentUserName", e);
        }

        springSecurityContext.runAsAdmin(() -> {
            loadUpdates(updates, context, shouldBatchUpdates, resultBuilder);
        });
    }

    private void loadUpdates(
            List<RecordDataLoadUpdate> updates,
            ReplicaLoadContext context,
            boolean shouldBatchUpdates,
            RecordUpdateServiceResultBuilder resultBuilder) {
        // Refreshes each update's definition and metadata in place, so that validation and loading
        // use current values rather than those captured when the update was created.
        setLatestRecordTypeAndMetadataOnUpdates(updates);

        logRecordLoadUpdates(updates);

        // This one start time is shared by every failure event, log line and duration metric
        // produced for this call.
        Long startTime = clock.millis();
        List<RecordDataLoadUpdate> validatedUpdates;
        try {
            validatedUpdates = validateUpdatesBeforeLoad(updates, context, startTime, shouldBatchUpdates, resultBuilder);
            // Every update failed validation, and those failures were already recorded, so there
            // is nothing left to load.
            if (validatedUpdates.isEmpty()) {
                return;
            }
        } catch (Exception e) {
            // A validation exception invalidates all of the original updates, including any that
            // an earlier validation step had already invalidated.
            invalidateRecordTypesAndPersistErrors(updates, e, context, startTime, resultBuilder);
            return;
        }

        try {
            List<RecordDataLoadUpdate> successfulUpdates;
            if (!shouldBatchUpdates) {
                // Without batching, the updates the inner load did not drop are handed to the
                // builder as one group here. With batching, the builder is told about each record
                // type inside batchLoadUpdates instead.
                successfulUpdates = loadUpdatesInner(validatedUpdates, context, startTime, resultBuilder);
                resultBuilder.successfulUpdates(successfulUpdates);
            } else {
                successfulUpdates = batchLoadUpdates(validatedUpdates, context, startTime, resultBuilder);
            }

            // Runs after loading, so the replica counts include the rows just written. In batched
            // mode, validatedUpdates no longer holds record types whose batches failed, because
            // batchLoadUpdates removes them from this same list.
            RecordDataSyncException rowLimitException = checkAndInvalidateReplicasExceedingRowLimit(validatedUpdates, context, startTime, resultBuilder);
            if (rowLimitException != null) {
                // The record types over the limit were already invalidated inside the check.
                // Returning here skips the success metrics for every update in this call.
                return;
            }

            if (!successfulUpdates.isEmpty()) {
                Long endTime = clock.millis();
                replicaInteractionPrometheusMetrics.logLoadUpdatesToReplicaResponseTimes(context.getSourceWriteOrigin(), endTime - startTime);

                // we only count updated record types and record rows if they were successfully synced into the replica
                final int totalRecordRowsUpdated = validatedUpdates.stream().map(RecordDataLoadUpdate::getChangedIds).mapToInt(Set::size).sum();
                // The record type and row metrics count validatedUpdates rather than
                // successfulUpdates.
                replicaInteractionPrometheusMetrics.incrementNumRecordTypesProcessed(context.getSourceWriteOrigin(), validatedUpdates.size());
                replicaInteractionPrometheusMetrics.incrementNumRecordRowsUpdated(context.getSourceWriteOrigin(), totalRecordRowsUpdated);

                logUpdateProductMetricsSuccess(successfulUpdates, context, endTime - startTime);
            }

        } catch (Exception e) {
            // Any load exception invalidates every update that passed validation, whether or not
            // part of it was already committed.
            invalidateRecordTypesAndPersistErrors(validatedUpdates, e, context, startTime, resultBuilder);
        }
    }

    /**
     * Splits each update's changed ids into transaction-sized chunks and loads them one at a time.
     * It removes failing record types from validatedUpdates, which is the caller's list, and
     * returns every batch update that succeeded.
     */
    private List<RecordDataLoadUpdate> batchLoadUpdates(
            List<RecordDataLoadUpdate> validatedUpdates,
            ReplicaLoadContext context,
            Long startTime,
            RecordUpdateServiceResultBuilder resultBuilder) {
        // The loop walks a copy because the body removes entries from validatedUpdates. Removing
        // from the list being iterated would throw ConcurrentModificationException.
        final List<RecordDataLoadUpdate> validatedUpdatesForBatching = new ArrayList<>(validatedUpdates);
        final List<RecordDataLoadUpdate> successfulUpdates = new ArrayList<>();
        for (RecordDataLoadUpdate recordDataLoadUpdate : validatedUpdatesForBatching) {
            final SupportsReadOnlyReplicatedRecordType recordTypeDefinition = recordDataLoadUpdate.getRecordTypeDef();
            final List<Object> changedIdsArray = new ArrayList<>(recordDataLoadUpdate.getChangedIds());
            // Ids are taken in the set's iteration order. Example: 2500 ids with a limit of 1000
            // give batches of 1000, 1000 and 500.
            final List<List<Object>> changedIdsBatches = Lists.partition(changedIdsArray, syncConfig.getMaxNumRowUpdatesPerTransaction());
            for (int i = 0; i < changedIdsBatches.size(); i++) {
                final List<Object> changedIdsBatch = changedIdsBatches.get(i);
                final List<RecordDataLoadUpdate> replicaUpdatesPerBatch = new ArrayList<>();
                // Each batch becomes its own single-update list that shares the record type and
                // metadata, so loadUpdatesInner commits it in a separate transaction.
                replicaUpdatesPerBatch.add(new RecordDataLoadUpdate(recordTypeDefinition, new HashSet<>(changedIdsBatch), recordDataLoadUpdate.getReplicaMetadata()));
                final List<RecordDataLoadUpdate> batchSuccessfulUpdate;
                try {
                    batchSuccessfulUpdate = loadUpdatesInner(replicaUpdatesPerBatch, context, startTime, resultBuilder);
                    // An empty result means the commit reported this record type as permanently
                    // invalid and it was already invalidated. Later batches of the record type are
                    // skipped, but earlier batches stay committed.
                    if (batchSuccessfulUpdate.isEmpty()) {
                        validatedUpdates.remove(recordDataLoadUpdate);
                        break;
                    }
                } catch (Exception e) {
                    // Only this record type is invalidated. The loop moves on to the next update,
                    // so other record types still load.
                    invalidateRecordTypesAndPersistErrors(replicaUpdatesPerBatch, e, context, startTime, resultBuilder);
                    validatedUpdates.remove(recordDataLoadUpdate);
                    break;
                }

                successfulUpdates.addAll(batchSuccessfulUpdate);
                // A record type is reported as successful only after its last batch commits.
                if (i == changedIdsBatches.size() - 1) {
                    resultBuilder.successfulUpdate(recordDataLoadUpdate);
                }
            }
        }

        return successfulUpdates;
    }

    private void logRecordLoadUpdates(List<RecordDataLoadUpdate> replicaUpdates) {
        // The guard avoids building the string of every changed id when debug logging is off.
        if (LOG.isDebugEnabled()) {
            String updateDetails = replicaUpdates.stream()
                    .map(recordDataLoadUpdate -> {
                        final SupportsReadOnlyReplicatedRecordType recordTypeDefinition = recordDataLoadUpdate.getRecordTypeDef();
                        return "{" +
                                "recordType: " + recordTypeDefinition.getName() + ", " +
                                "sourceUuid: " + recordTypeDefinition.getSourceConfiguration().getSourceUuid() + ", " +
                                "identifiers: " + recordDataLoadUpdate.getChangedIds().toString() +
                                "}";
                    })
                    .collect(Collectors.joining(", "));

            LOG.debug("Loading updates to ADS for the following: " + updateDetails);
        }
    }

    /**
     * Reads the changed rows from the source and commits them to the replica, retrying while the commit result is retryable.
     * Record types the commit reports as permanently invalid are invalidated and dropped from the updates.
     *
     * @param replicaLoadContext identifies the reason why we're synchronizing with ADS
     * @return the updates that were not dropped as permanently invalid
     * @throws Exception if the commit keeps failing for longer than the configured retry time
     */
    public List<RecordDataLoadUpdate> loadUpdatesInner(
            @Nonnull List<RecordDataLoadUpdate> updates,
            ReplicaLoadContext replicaLoadContext,
            Long startTime,
            RecordUpdateServiceResultBuilder resultBuilder
    ) throws Exception {
        // An unmodifiable snapshot of the input. It stays complete after updates is pruned, so
        // metadata for an invalid record type can still be looked up.
        final List<RecordDataLoadUpdate> allUpdates = Collections.unmodifiableList(new ArrayList<>(updates));
        // One deadline covers all commit retries and the wait during a bulk load phase change. It
        // is measured from startMillis below.
        final int maxRetryMilliseconds = syncConfig.getMaxLoadUpdatesVsLoadUpdatesRetryMilliseconds();
        int numAttempts = 1;
        long startMillis = System.currentTimeMillis();
        long sleepMillis = 5L;
        // A placeholder result with empty invalid sets. It lets the first pass read
        // getInvalidRecordTypeDefs without a special case and omit nothing extra.
        ReplicaCommitResultAds commitResult = new ReplicaCommitResultAds(null, ReplicaCommitResultAds.Type.RETRY_CONFLICT, ImmutableSet.of(), ImmutableSet.of());

        // Filled by addBatchesToReplicaTransaction with the detect-load-running uuids present when
        // the transaction was built. The bulk load wait compares fresh uuids against it.
        Set<String> originalLoadRunningEntityUuids = new HashSet<>();
        // Reused across attempts. After the loop it holds the batches read by the last attempt,
        // which feed the result builder.
        List<Batch> sourceBatches = new ArrayList<>();
        // The updates the next attempt builds its transaction from. They are reset from updates
        // after each commit.
        List<RecordDataLoadUpdate> currentUpdates = new ArrayList<>(updates);

        // record types in this map have their writes to the live replica omitted from the transaction. It starts with the record types
        // that have no isLive metadata and grows with the record types that a commit reports as invalid
        Map<SupportsReadOnlyReplicatedRecordType, String> omitRecordTypeDefToIsLiveAttrUuid =
                omitRecordTypesWithNoIsLiveAttrMetadata(updates);


        do {
            // Memoizing means the transaction is created lazily, at most once per attempt. The
            // batches added inside the trace and the commit below therefore act on the same
            // transaction, and each retry gets a fresh one.
            Supplier<ReplicaTransaction> supplier = Suppliers.memoize(() -> recordTypeIdLoader.createReplicaTransaction(replicaLoadContext.getUserNameForReplicaWrite()));
            final Set<SupportsReadOnlyReplicatedRecordType> invalidRecordTypeDefs = commitResult.getInvalidRecordTypeDefs();
            for (SupportsReadOnlyReplicatedRecordType invalidRecordTypeDef : invalidRecordTypeDefs) {
                // Metadata is taken from the snapshot, so the recorded isLive uuid is the one
                // known when this call began. The lookup throws if no update matches by id.
                ReadOnlyReplicaMetadata replicaMetadata = findReplicaMetadataForRecordTypeInUpdates(allUpdates, invalidRecordTypeDef);
                omitRecordTypeDefToIsLiveAttrUuid.put(invalidRecordTypeDef, replicaMetadata.getAttributesMetadataAsPojoReadOnly().getIsLiveAdsAttributeUuid());
            }
            // An effectively final copy, because the lambda cannot capture currentUpdates while it
            // is reassigned.
            List<RecordDataLoadUpdate> finalCurrentUpdates = currentUpdates;

            TracingHelper.traceDangerousDebug(
                    "RecordReplicaUpdateService#addBatchesToReplicaTransaction", 
                    () -> {
                        // Cleared so that the list holds only this attempt's batches, kept in the
                        // same order as finalCurrentUpdates.
                        sourceBatches.clear();
                        sourceBatches.addAll(
                                fetchUpdatedSourceData(
                                        finalCurrentUpdates,
                                        replicaLoadContext,
                                        omitRecordTypeDefToIsLiveAttrUuid));
                        if (LogRyowVsBulk.doLog()) {
                            // Only the first update's metadata is logged. This assumes
                            // finalCurrentUpdates is not empty.
                            ReadOnlyReplicaMetadata replicaMetadata = finalCurrentUpdates.get(0).getReplicaMetadata();
                            LogRyowVsBulk.log("loadUpdatesInner updatedPrimaryKeysAttr=",replicaMetadata.getUpdatedPrimaryKeysAttributeUuid()," detect:",replicaMetadata.getDetectLoadRunningEntityIdAndUuid());  
                        }
                        addBatchesToReplicaTransaction(
                                finalCurrentUpdates,
                                sourceBatches,
                                supplier.get(),
                                originalLoadRunningEntityUuids,
                                omitRecordTypeDefToIsLiveAttrUuid);
                        return null;
                    });
            nemesisProvider.get().loadUpdates_beforeCommit(numAttempts++);
            // Commits the transaction built above. The result decides success, retry, bulk load
            // phase change and which record types are invalid.
            commitResult = TracingHelper.traceDebug(
                    "RecordReplicaUpdateService#loadUpdatesInner", 
                    supplier.get()::commit);

            // keep the updates from before pruning so that the permanently invalid ones can be invalidated below
            final List<RecordDataLoadUpdate> originalUpdates = new ArrayList<>(updates);
            // drop the record types specified as permanently invalid so that they aren't included in the next round of retries
            updates = filterOutPermanentlyInvalidRecordTypeDefsFromUpdates(updates, commitResult.getPermanentlyInvalidRecordTypeDefs());

            // A concurrent bulk load changed phase during the commit. The next attempt waits for
            // the detect-load-running uuids to move.
            if (commitResult.isBulkLoadPhaseChange()) {
                // wait with backoff until the detect-load-running entity uuids change, then retry with fresh metadata
                while (true) {
                    // Throws the commit's exception once the shared deadline passes. Otherwise it
                    // counts a retry whenever the commit was unsuccessful.
                    checkForTimeout(maxRetryMilliseconds, startMillis, commitResult, /* isBulkLoadPhaseChange */ true);
                    Thread.sleep(sleepMillis);
                    sleepMillis = (long) (sleepMillis * EXPONENTIAL_BACKOFF_FACTOR);

                    currentUpdates = new ArrayList<>(updates);
                    // Refetches definitions and metadata on each pass, because the uuids compared
                    // below come from the refreshed metadata.
                    setLatestRecordTypeAndMetadataOnUpdates(currentUpdates);
                    Set<String> newDetectLoadRunningUuids = getLoadRunningEntityUuidsForUpdates(currentUpdates);
                    // The wait ends only when the fresh uuid set differs from the set recorded
                    // when the transaction was built.
                    if (!commitResult.isBulkLoadPhaseChange() || !newDetectLoadRunningUuids.equals(originalLoadRunningEntityUuids)) {
                        break;
                    }
                }

                // With fresh metadata, omitted record types whose isLive uuid changed are dropped
                // from the map, so their live writes resume.
                omitRecordTypesWithNullOrChangedIsLiveAttrAdsUuid(currentUpdates, omitRecordTypeDefToIsLiveAttrUuid);
            } else {
                // if I got here and commitResult wasn't successful, just do the normal sleep stuff but make sure to set currentUpdates on
                // the inside too
                currentUpdates = new ArrayList<>(updates);
                // In this branch, permanently invalid record types are invalidated right away.
                // They were already pruned from updates, so they are looked up in originalUpdates.
                final Set<SupportsReadOnlyReplicatedRecordType> permanentlyInvalidRecordTypeDefs = commitResult.getPermanentlyInvalidRecordTypeDefs();
                if (!permanentlyInvalidRecordTypeDefs.isEmpty()) {
                    if (LogRyowVsBulk.doLog())
                        LogRyowVsBulk.log("Unsuccessful but not conflicting bulk load exception ", commitResult.getException());
                    final List<RecordDataLoadUpdate> preservedInvalidUpdates = originalUpdates.stream()
                            .filter(update -> permanentlyInvalidRecordTypeDefs.contains(update.getRecordTypeDef()))
                            .collect(Collectors.toList());
                    invalidateRecordTypesAndPersistErrors(preservedInvalidUpdates, commitResult.getException(), replicaLoadContext, startTime, resultBuilder);
                }
                // A commit that succeeded skips the sleep. The loop condition then ends the loop,
                // because a successful result is assumed not to be retryable.
                if (!commitResult.wasSuccessful()) {
                    checkForTimeout(maxRetryMilliseconds, startMillis, commitResult, /* isBulkLoadPhaseChange */ false);
                    Thread.sleep(sleepMillis);
                    sleepMillis = (long) (sleepMillis * EXPONENTIAL_BACKOFF_FACTOR);
                }
            }
        } while (commitResult.isRetryable() && !updates.isEmpty());

        // Source rows are reported only for a successful final commit. They are paired by index
        // with the pruned updates.
        if (commitResult.wasSuccessful()) {
            addSourceBatchRowsByRecordTypeToResultBuilder(updates, sourceBatches, resultBuilder);
        }
        // The surviving updates. An empty list tells batchLoadUpdates that the record type was
        // permanently invalid.
        return updates;
    }

    private void addSourceBatchRowsByRecordTypeToResultBuilder(
            List<RecordDataLoadUpdate> updates,
            List<Batch> sourceBatches,
            RecordUpdateServiceResultBuilder resultBuilder) {
        // Rows are paired by position, so the two lists must line up entry for entry. If they
        // differ in length, this throws.
        if (updates.size() != sourceBatches.size()) {
            throw new IllegalArgumentException("updates and sourceBatches are not the same length");
        }

        final Map<String, List<Map<String, Object>>> updatedSourceRowsByRecordTypeUuid = new HashMap<>();
        for (int i = 0; i < updates.size(); i++) {
            final RecordDataLoadUpdate update = updates.get(i);
            final Batch batch = sourceBatches.get(i);
            // Keyed by record type uuid. If two updates share a uuid, the later batch's rows
            // replace the earlier ones.
            updatedSourceRowsByRecordTypeUuid.put(update.getRecordTypeDef().getUuid(), batch.getRows());
        }

        resultBuilder.addUpdatedSourceRowsByRecordTypeUuid(updatedSourceRowsByRecordTypeUuid);
    }

    /**
     * Finds the replica metadata of the first update whose record type has the same id as the given record type.
     *
     * @throws IllegalArgumentException if no update matches the record type
     */
    private static ReadOnlyReplicaMetadata findReplicaMetadataForRecordTypeInUpdates(
            List<RecordDataLoadUpdate> updates,
            SupportsReadOnlyReplicatedRecordType recordType) {
        // Matches by record type id rather than object equality, so a refreshed definition still
        // finds the metadata of the original update.
        return updates.stream()
                .filter(update -> update.getRecordTypeDef().getId().equals(recordType.getId()))
                .map(RecordDataLoadUpdate::getReplicaMetadata)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("updates list doesn't contain metadata for recordType"));
    }

    private List<RecordDataLoadUpdate> filterOutPermanentlyInvalidRecordTypeDefsFromUpdates(List<RecordDataLoadUpdate> updates, Set<SupportsReadOnlyReplicatedRecordType> permanentlyInvalidRecordTypeDefs) {
        // Returns a new list and leaves the input untouched. loadUpdatesInner relies on this to
        // keep originalUpdates intact.
        final List<RecordDataLoadUpdate> prunedUpdates = updates.stream()
                .filter(update -> !permanentlyInvalidRecordTypeDefs.contains(update.getRecordTypeDef()))
                .collect(Collectors.toList());
        return prunedUpdates;
    }

    private void omitRecordTypesWithNullOrChangedIsLiveAttrAdsUuid(List<RecordDataLoadUpdate> currentUpdates, Map<SupportsReadOnlyReplicatedRecordType, String> omitRecordTypeDefToIsLiveAttrUuid) {
        // Only record types already in the map are reconsidered. None is added here.
        for (RecordDataLoadUpdate currentUpdate : currentUpdates) {
            if (omitRecordTypeDefToIsLiveAttrUuid.containsKey(currentUpdate.getRecordTypeDef())) {
                final SupportsReadOnlyReplicatedRecordType recordTypeDef = currentUpdate.getRecordTypeDef();
                final String newIsLiveAdsAttributeUuid = currentUpdate.getReplicaMetadata().getAttributesMetadataAsPojoReadOnly().getIsLiveAdsAttributeUuid();

                // A record type with no isLive uuid stays omitted, with null recorded as its uuid.
                if (newIsLiveAdsAttributeUuid == null) {
                    omitRecordTypeDefToIsLiveAttrUuid.put(recordTypeDef, null);
                } else if (!newIsLiveAdsAttributeUuid.equals(omitRecordTypeDefToIsLiveAttrUuid.get(recordTypeDef))) {
                    // Example: if the map recorded "a" and the fresh metadata now says "b", the
                    // entry is removed and live writes resume. If it still says "a", the record
                    // type stays omitted.
                    omitRecordTypeDefToIsLiveAttrUuid.remove(recordTypeDef);
                }
            }
        }
    }

    /**
     * Collects the record types whose replica metadata lacks isLive attribute metadata.
     *
     * @return a mutable map, ordered by record type id, containing all record types specified in updates that have no isLive attribute
     * metadata, each mapped to null
     */
    private Map<SupportsReadOnlyReplicatedRecordType, String> omitRecordTypesWithNoIsLiveAttrMetadata(List<RecordDataLoadUpdate> updates) {
        // The comparator makes keys equal by id alone. containsKey therefore matches a refreshed
        // definition object that has the same id.
        final Map<SupportsReadOnlyReplicatedRecordType, String> omitRecordTypeDefToIsLiveAttrUuid = new TreeMap<>((e1, e2) -> e1.getId().compareTo(e2.getId()));
        final Set<String> omittedRecordTypeNames = new HashSet<>();
        for (RecordDataLoadUpdate update : updates) {
            SupportsReadOnlyReplicatedRecordType recordTypeDef = update.getRecordTypeDef();
            ReadOnlyRecordReplicaAttributesMetadata attributesMetadata = update.getReplicaMetadata().getAttributesMetadataAsPojoReadOnly();
            // Missing attributes metadata and a missing isLive uuid are treated alike. The value
            // stays null in both cases.
            if (attributesMetadata == null || attributesMetadata.getIsLiveAdsAttributeUuid() == null) {
                omitRecordTypeDefToIsLiveAttrUuid.put(recordTypeDef, null);
                omittedRecordTypeNames.add(recordTypeDef.getName());
            }
        }
        LOG.debug("Omitting the following record types from the transaction because there was no islive attribute or it was already invalid: " + omittedRecordTypeNames);
        return omitRecordTypeDefToIsLiveAttrUuid;
    }

    /**
     * @param isBulkLoadPhaseChange Are we attempting to retry a failure due to Read-Your-Own-Write or due to Bulk Load phase change?
     *                              Basically, are we detecting that a concurrent bulk load happened as a reaction to a merge conflict that may
     *                              or may not have been due to that concurrent bulk load, or are we specifically monitoring to see whether a concurrent bulk load
     *                              has ended
     */
    private void checkForTimeout(int maxRetryMilliseconds, long startMillis, ReplicaCommitResultAds commitResult, boolean isBulkLoadPhaseChange) throws Exception {
        // The deadline is checked before a sleep, so the last sleep can run past it by up to one
        // backoff interval.
        if (System.currentTimeMillis() - startMillis > maxRetryMilliseconds) {
            final String context = isBulkLoadPhaseChange ? "Bulk Load" : "Immediate Sync";
            LOG.error("ADS branch commit failed for too long while attempting to retry during a concurrent " + context);
            replicaInteractionPrometheusMetrics.incrementNumRyowTimeouts();
            // Rethrows the commit's own exception, so the caller sees the underlying failure
            // rather than a separate timeout error.
            throw commitResult.getException();
        } else if (!commitResult.wasSuccessful()) {
            replicaInteractionPrometheusMetrics.incrementNumRyowRetries();
        }
    }

    private void addBatchesToReplicaTransaction(
            List<RecordDataLoadUpdate> updates,
            List<Batch> sourceBatches,
            ReplicaTransaction replicaTransaction,
            Set<String> originalLoadRunningEntityUuids,
            Map<SupportsReadOnlyReplicatedRecordType, String> omitRecordTypeDefToIsLiveAttrUuid) {
        // Relies on sourceBatches being in the same order as updates, one batch per update.
        // fetchUpdatedSourceData builds them that way.
        for (int i = 0; i < updates.size(); i++) {
            final RecordDataLoadUpdate update = updates.get(i);
            final Batch batch = sourceBatches.get(i);
            final SupportsReadOnlyReplicatedRecordType recordTypeDefinition = update.getRecordTypeDef();
            final ReadOnlyReplicaMetadata replicaMetadata = update.getReplicaMetadata();

            // With the toggle off, every update writes its rows to the live replica and the omit
            // map is ignored.
            if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
                if (replicaMetadata.getUpdatedPrimaryKeysAttributeUuid() != null) {
                    // The changed ids are recorded in the updated-primary-keys attribute even when
                    // the record type is omitted. Only the live row write depends on the omit map.
                    replicaTransaction.addToUpdatedPrimaryKeys(replicaMetadata.getUpdatedPrimaryKeysAttributeUuid(), new HashSet<>(update.getChangedIds()));
                    if (!omitRecordTypeDefToIsLiveAttrUuid.containsKey(recordTypeDefinition)) {
                        replicaTransaction.update(
                                replicaMetadata.getAttributesMetadataAsPojoReadOnly(),
                                recordTypeDefinition,
                                batch,
                                update.getChangedIds(),
                                RecordReplicaStatus.LIVE);
                    }
                } else if (replicaMetadata.getShadowAttributesMetadataAsPojoReadOnly() != null) {
                    // An omitted record type writes only to the shadow replica. Otherwise the same
                    // batch goes to both shadow and live.
                    if (omitRecordTypeDefToIsLiveAttrUuid.containsKey(recordTypeDefinition)) {
                        replicaTransaction.update(
                                replicaMetadata.getShadowAttributesMetadataAsPojoReadOnly(),
                                recordTypeDefinition,
                                batch,
                                update.getChangedIds(),
                                RecordReplicaStatus.SHADOW);
                    } else {
                        replicaTransaction.updateShadowAndLive(
                                recordTypeDefinition,
                                replicaMetadata,
                                batch,
                                update.getChangedIds());
                    }
                } else if (!omitRecordTypeDefToIsLiveAttrUuid.containsKey(recordTypeDefinition)) {
                    // No updated-primary-keys attribute and no shadow metadata: rows go to live
                    // unless the record type is omitted, in which case nothing is written.
                    replicaTransaction.update(
                            replicaMetadata.getAttributesMetadataAsPojoReadOnly(),
                            recordTypeDefinition,
                            batch,
                            update.getChangedIds(),
                            RecordReplicaStatus.LIVE);
                }

                // Running-load detection is added for every update that has a detect-load-running
                // uuid, whichever write branch it took. The uuid is also remembered for the bulk
                // load wait.
                final String detectLoadRunningEntityUuid = replicaMetadata.getDetectLoadRunningEntityUuid();
                if (detectLoadRunningEntityUuid != null) {
                    replicaTransaction.addRunningLoadDetection(replicaMetadata);
                    originalLoadRunningEntityUuids.add(detectLoadRunningEntityUuid);
                }
            } else {
                replicaTransaction.update(
                        replicaMetadata.getAttributesMetadataAsPojoReadOnly(),
                        recordTypeDefinition,
                        batch,
                        update.getChangedIds(),
                        RecordReplicaStatus.LIVE);
            }
        }
    }

    /**
     * Fetches the latest data from the source. For omitted record types whose rows won't be written to a shadow replica, the read is
     * skipped and an empty batch is used instead.
     */
    private List<Batch> fetchUpdatedSourceData(
            List<RecordDataLoadUpdate> updates,
            ReplicaLoadContext replicaLoadContext,
            Map<SupportsReadOnlyReplicatedRecordType, String> omitRecordTypeDefToIsLiveAttrUuid
    ) {
        // One batch per update, kept in update order. addBatchesToReplicaTransaction pairs them by
        // index.
        final List<Batch> sourceData = new ArrayList<>(updates.size());
        for (RecordDataLoadUpdate update : updates) {
            ReadOnlyReplicaMetadata replicaMetadata = update.getReplicaMetadata();
            // These conditions mirror the cases in addBatchesToReplicaTransaction where an omitted
            // record type writes no rows. With the toggle off, the source is always read.
            if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()
                    && omitRecordTypeDefToIsLiveAttrUuid.containsKey(update.getRecordTypeDef())
                    && (replicaMetadata.getShadowAttributesMetadataAsPojoReadOnly() == null
                    || replicaMetadata.getUpdatedPrimaryKeysAttributeUuid() != null)) {
                // no rows will be written for this record type, so skip the source read
                sourceData.add(new Batch(ImmutableList.of()));
                // The empty batch keeps the list index-aligned with updates.
                continue;
            }
            // A reader is fetched per update from that record type's own source configuration.
            final ByIdSourceDataReader byIdReader = sourceDataReaderFactory.getByIdReader(update.getRecordTypeDef().getSourceConfiguration(), update.getRecordTypeDef().getUuid());

            Batch batch = readFromSource(replicaLoadContext, update, replicaMetadata, byIdReader);
            sourceData.add(batch);
        }

        return sourceData;
    }

    private Batch readFromSource(ReplicaLoadContext replicaLoadContext, RecordDataLoadUpdate update, ReadOnlyReplicaMetadata replicaMetadata, ByIdSourceDataReader byIdReader) {
        // The read is wrapped in a supplier so the retry helper can repeat exactly the same read.
        java.util.function.Supplier<Batch> sourceRead = () -> byIdTransformingSourceReader.read(byIdReader, update.getRecordTypeDef(), replicaMetadata, update.getChangedIds(), replicaLoadContext);
        try {
            Batch sourceReadGet = sourceRead.get();
            // The success metric is logged with 1 on the first-try path.
            metricsLogger.logImmediateSyncRecordRetrySuccess(update.getRecordTypeDef().getSourceConfiguration().getSourceType(), 1);
            return sourceReadGet;
        } catch (RuntimeException exception) {
            // Only RuntimeExceptions are caught. They are retried only when the feature flag is on
            // and the helper accepts this exception. Otherwise they propagate, which fails the
            // current attempt in loadUpdatesInner.
            if (featureToggleClient.isFeatureEnabled("ae.record-access-management.immediate-sync-retry")
                    && immediateSyncSourceReadRetryHelper.shouldRetry(exception)) {
                // Retry loop
                RetryResult<Batch> result = immediateSyncSourceReadRetryHelper.retryLoop(exception, sourceRead, update.getRecordTypeDef());
                // Whatever batch the retry loop produced is returned as if the first read had
                // succeeded.
                return result.getResult();
            } else {
                throw exception;
            }
        }
    }

    /**
     * Refreshes the record type definition and replica metadata of each update. Any failure is propagated as a RuntimeException.
     */
    private void setLatestRecordTypeAndMetadataOnUpdates(List<RecordDataLoadUpdate> updates) {
        updates.forEach(update -> {
            final String recordTypeUuid = update.getRecordTypeDef().getUuid();
            try {
                // The lookup runs as admin, and the fresh definition replaces the one on the
                // update. Callers see the change because the update is mutated in place.
                update.setRecordTypeDef(springSecurityContext.runAsAdmin(() -> recordTypeLookup.getByUuid_readOnly(recordTypeUuid)));
                update.setReplicaMetadata(replicaMetadataService.getReplicaMetadata(recordTypeUuid));
            } catch (RuntimeException e) {
                // Runtime exceptions are rethrown unchanged. Without this catch, the broader catch
                // below would wrap them.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(String.format("Updates to ADS could not be written because record type metadata could not be retrieved. UUID: %s", recordTypeUuid), e);
            }
        });
    }

    /**
     * Collects the detect-load-running entity uuids currently set in the replica metadata of the updates.
     */
    private Set<String> getLoadRunningEntityUuidsForUpdates(List<RecordDataLoadUpdate> updates) {
        Set<String> newDetectLoadRunningEntityUuids = new HashSet<>();
        for (RecordDataLoadUpdate update : updates) {
            // A HashSet accepts null, so updates without a detect-load-running uuid add a single
            // null entry.
            newDetectLoadRunningEntityUuids.add(update.getReplicaMetadata().getDetectLoadRunningEntityUuid());
        }

        return newDetectLoadRunningEntityUuids;
    }

    private List<RecordDataLoadUpdate> validateUpdatesBeforeLoad(@Nonnull List<RecordDataLoadUpdate> updates,
                                                                 ReplicaLoadContext context,
                                                                 Long startTime,
                                                                 boolean shouldBatchUpdates,
                                                                 RecordUpdateServiceResultBuilder resultBuilder) {
        // The steps run in a fixed order: non-synced record types first, then the changed-id
        // limit, then the schema check against the source. Each step drops the updates that failed
        // it.
        final List<RecordDataLoadUpdate> replicatedRecordUpdates = ensureAllUpdatesForReplicatedRecords(updates, resultBuilder);
        final List<RecordDataLoadUpdate> validatedUpdates = checkAndInvalidateReplicasExceedingUpdateLimit(replicatedRecordUpdates, context, startTime, shouldBatchUpdates, resultBuilder);
        return checkAndInvalidateReplicasWithSchemaMismatch(validatedUpdates, context, startTime, resultBuilder);
    }

    private List<RecordDataLoadUpdate> ensureAllUpdatesForReplicatedRecords(@Nonnull List<RecordDataLoadUpdate> updates,
                                                                            RecordUpdateServiceResultBuilder resultBuilder) {
        final List<RecordDataLoadUpdate> validatedUpdates = new ArrayList<>();
        final List<RecordDataLoadUpdate> nonSyncedUpdates = new ArrayList<>();
        updates.forEach(update -> {
            // An update whose replica is not enabled is reported as an error in the result, but
            // its metadata is not invalidated.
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

    private List<RecordDataLoadUpdate> checkAndInvalidateReplicasExceedingUpdateLimit(@Nonnull List<RecordDataLoadUpdate> updates,
                                                                                      ReplicaLoadContext context,
                                                                                      Long startTime,
                                                                                      boolean shouldBatchUpdates,
                                                                                      RecordUpdateServiceResultBuilder resultBuilder) {
        // The limit applies to each update on its own, not to the total. Batching allows a
        // different, configured ceiling.
        final int maxNumRowUpdates = shouldBatchUpdates ? syncConfig.getMaxNumRowUpdatesWithBatching() : syncConfig.getMaxNumRowUpdatesPerTransaction();
        List<RecordDataLoadUpdate> validatedUpdates = new ArrayList<>();
        List<RecordDataLoadUpdate> invalidUpdates = new ArrayList<>();
        updates.forEach(update -> {
            // Strictly greater: an update with exactly the maximum number of changed ids passes.
            if (update.getChangedIds().size() > maxNumRowUpdates) {
                invalidUpdates.add(update);
            } else {
                validatedUpdates.add(update);
            }
        });

        if (!invalidUpdates.isEmpty()) {
            // All oversized updates share one exception, which carries the limit that was applied.
            invalidateRecordTypesAndPersistErrors(invalidUpdates, new SourceUpdateTooManyRowsException(maxNumRowUpdates), context, startTime, resultBuilder);
        }

        return validatedUpdates;
    }

    private List<RecordDataLoadUpdate> checkAndInvalidateReplicasWithSchemaMismatch(@Nonnull List<RecordDataLoadUpdate> updates,
                                                                                    ReplicaLoadContext context,
                                                                                    Long startTime,
                                                                                    RecordUpdateServiceResultBuilder resultBuilder) {
        return TracingHelper.traceDebug(
                "RecordReplicaUpdateService#checkAndInvalidateReplicasWithSchemaMismatch", 
                () -> {
                    List<RecordDataLoadUpdate> validatedUpdates = new ArrayList<>();
                    for (RecordDataLoadUpdate update : updates) {
                        SupportsReadOnlyReplicatedRecordType recordTypeDefinition = update.getRecordTypeDef();
                        // A validator is chosen by source type. It returns null when the source
                        // matches and an exception otherwise.
                        UnretriableRecordDataSyncException unretriableRecordDataSyncException = validationSupplier.getSyncedRecordTypeSourceValidator(
                                recordTypeDefinition.getSourceConfiguration().getSourceType()
                        ).validateSyncedSourceWithFieldCaching(recordTypeDefinition);
                        if (unretriableRecordDataSyncException == null) {
                            validatedUpdates.add(update);
                        } else {
                            // Each mismatched update is invalidated on its own, so it gets its own
                            // exception.
                            invalidateRecordTypesAndPersistErrors(ImmutableList.of(update), unretriableRecordDataSyncException, context, startTime, resultBuilder);
                        }
                    }

                    return validatedUpdates;
                });
    }

    private RecordDataSyncException checkAndInvalidateReplicasExceedingRowLimit(@Nonnull List<RecordDataLoadUpdate> updates,
                                                                                    ReplicaLoadContext context,
                                                                                    Long startTime,
                                                                                    RecordUpdateServiceResultBuilder resultBuilder) {
        return TracingHelper.traceDebug(
                "RecordReplicaUpdateService#checkAndInvalidateReplicasExceedingRowLimit",
                () -> {
                    // Counts the rows the replica holds now, which includes rows committed by this
                    // call.
                    final Map<SupportsReadOnlyReplicatedRecordType, Integer> definitionToSyncedRowCount =
                            replicaCountsQueryExecutor.countRowsOfRecordTypesInReplica(
                                    updates.stream().map(RecordDataLoadUpdate::getRecordTypeDef).collect(Collectors.toList()));

                    final Set<String> recordTypeUuidsAboveThreshold = definitionToSyncedRowCount.entrySet().stream()
                            .filter(entry -> entry.getValue() > getMaxNumberOfRowsForValidation(context, entry.getKey()))
                            .map(entry -> entry.getKey().getUuid())
                            .collect(Collectors.toSet());

                    final List<RecordDataLoadUpdate> updatesToInvalidate = updates.stream()
                            .filter(update -> recordTypeUuidsAboveThreshold.contains(update.getRecordTypeDef().getUuid()))
                            .collect(Collectors.toList());

                    // Returns the translated exception when any record type is over the limit, and
                    // null otherwise. The caller uses this to decide whether to skip the success
                    // metrics.
                    if (!recordTypeUuidsAboveThreshold.isEmpty()) {
                        final Exception rowLimitException = new ExceedsReplicaRowLimitException(new ReplicaUpdateExceedsRowCountException(recordTypeUuidsAboveThreshold));
                        return invalidateRecordTypesAndPersistErrors(updatesToInvalidate, rowLimitException, context, startTime, resultBuilder);
                    }

                    return null;
                }
        );
    }

    private int getMaxNumberOfRowsForValidation(ReplicaLoadContext context, SupportsReadOnlyReplicatedRecordType recordType) {
        // If Rolling Sync is enabled, the row limit includes an additional buffer before invalidation occurs
        return context.isRollingSyncEnabledForRecord(recordType) ? syncConfig.getMaxNumberOfRecordsWithBuffer() : syncConfig.getMaxNumberOfRecords();
    }

    /**
     * Package-private and non-throwing for load errors: it turns an exception into invalidated
     * metadata, failure records in the result, and possibly a failed load event for each update.
     * It returns the translated exception.
     */
    RecordDataSyncException invalidateRecordTypesAndPersistErrors(
            List<RecordDataLoadUpdate> updates,
            Exception e,
            ReplicaLoadContext context,
            Long startTime,
            RecordUpdateServiceResultBuilder resultBuilder) {
        Long endTime = clock.millis();
        final List<String> recordTypesToInvalidate = updates.stream().map(update -> update.getRecordTypeDef().getName()).collect(Collectors.toList());
        // The exception is translated and wrapped as an interrupted load result. The same result
        // object is later written into each failed load event.
        final ReplicaLoadResult replicaLoadResult = ReplicaLoadResultFactory.asInterrupted(recordAdsExceptionTranslator.translateException(e), (ReplicaLoadResult) null);
        final RecordDataSyncException recordDataSyncException = replicaLoadResult.getException();
        final Throwable causingException = recordDataSyncException.getCause();
        // An empty string when there is no cause, so the log line reads cleanly in both cases.
        final String causeMessage = causingException == null ? "" : " caused by: " + causingException;
        LOG.error("Attempting to invalidate the following record types: " + recordTypesToInvalidate + " and persist errors since the replica load starting at: " + new Timestamp(startTime) + " encountered the following exception: " + recordDataSyncException + causeMessage);
        LOG.error("Translated exception stack trace:", recordDataSyncException);
        if (causingException == null) {
            LOG.error("No causing exception.");
        } else {
            LOG.error("Causing exception stack trace:", causingException);
        }
        // Merge conflicts and user input errors are recognised by the cause type. They are never
        // counted as uncategorised, even when the translated code is generic.
        final boolean isAdsMergeConflictOrUserInputException =
                causingException instanceof AdsMergeConflictException || causingException instanceof AdsUserInputException;
        if (ErrorCode.RECORD_DATA_SYNC_GENERIC_ERROR.equals(recordDataSyncException.getErrorCode()) && !isAdsMergeConflictOrUserInputException) {
            replicaInteractionPrometheusMetrics.incrementUncategorizedErrorsLoadingUpdatesToReplicaCount(context.getSourceWriteOrigin());
        }
        // The overall error count is incremented once per call, not once per record type.
        replicaInteractionPrometheusMetrics.incrementErrorsLoadingUpdatesToReplicaCount(context.getSourceWriteOrigin());

        List<ImmutablePair<String, String>> recordTypesWithLoadEventWritten = new ArrayList<>(updates.size());
        List<ImmutablePair<String, String>> recordTypesWithoutLoadEventWritten = new ArrayList<>(updates.size());

        // Refetching the metadata means the invalidation and shadow cleanup below act on current
        // metadata. If the refetch fails, the RuntimeException escapes this method.
        setLatestRecordTypeAndMetadataOnUpdates(updates);
        // Every update is recorded as an error before the per-type cleanup runs, so the result
        // reflects the failure even if a later step throws.
        resultBuilder.errorUpdates(recordDataSyncException, updates);
        for (RecordDataLoadUpdate update : updates) {
            try {
                // a failed cleanup is only logged so that the invalidation still proceeds
                deleteShadowMetadataIfPresent(update);
            } catch (Exception exception) {
                LOG.error("Failed to clean up shadow metadata for invalid Record Type: " + (
                        update != null && update.getRecordTypeDef() != null && update.getRecordTypeDef().getName() != null ?
                                update.getRecordTypeDef().getName() :
                                ""
                ), exception);
            }
            final SupportsReadOnlyReplicatedRecordType recordTypeDefinition = update.getRecordTypeDef();
            final String recordTypeName = recordTypeDefinition.getName();
            final String recordTypeUuid = recordTypeDefinition.getUuid();
            // Invalidates an editable copy of the replica metadata, without publishing, for each
            // update.
            replicaMetadataController.invalidateReplicaMetadataWithoutPublish(
                    RecordTypeDataUnloader.UnloadContext.SOURCE_WRITE_LIVE,
                    update.getReplicaMetadata().createEditableCopy(),
                    recordTypeDefinition
            );
            // Checks the latest event first. A record type whose latest load event already failed
            // gets no new event, no error rows, no alert email and no failure metric. It is only
            // listed in the log.
            if (!didLatestLoadEventFail(recordTypeUuid)) {
                // The returned event id links the error rows written next to this failed load
                // event.
                final Long loadEventId = replicaEventWriter.createFailedLoadEvent(recordTypeUuid, context, replicaLoadResult, startTime, endTime);
                replicaLoadErrorWriter.createLoadErrors(loadEventId, recordTypeUuid, recordDataSyncException, context, update.getChangedIds());
                recordTypesWithLoadEventWritten.add(ImmutablePair.of(recordTypeUuid, recordTypeName));

                try {
                    recordSyncAlertEmailer.sendImmediateSyncFailureEmail(recordTypeDefinition);
                } catch (Exception exception) {
                    // Don't rethrow here - we can always proceed as this is not essential to the business logic
                    LOG.info("Failed to send email alerts for immediate sync failure for record type: " + recordTypeName);
                }

                // The failure metric is logged only for record types that got a new failed load
                // event.
                logUpdateProductMetrics(update, context, endTime - startTime, recordDataSyncException);
            } else {
                recordTypesWithoutLoadEventWritten.add(ImmutablePair.of(recordTypeUuid, recordTypeName));
            }
        }

        // The log level depends on the outcome: an error when at least one new load event was
        // written, debug when none was.
        writeInvalidationLogs(recordTypesWithLoadEventWritten, recordTypesWithoutLoadEventWritten, recordDataSyncException);

        // The translated exception is returned. checkAndInvalidateReplicasExceedingRowLimit passes
        // it back to its caller.
        return recordDataSyncException;
    }

    private void writeInvalidationLogs(
            List<ImmutablePair<String, String>> recordTypesWithLoadEventWritten,
            List<ImmutablePair<String, String>> recordTypesWithoutLoadEventWritten,
            RecordDataSyncException recordDataSyncException) {
        // Error level when at least one new load event was written. Record types skipped because
        // their last event had already failed are listed in the same message.
        if (recordTypesWithLoadEventWritten.size() > 0) {
            final StringBuilder builder = new StringBuilder();
            builder.append("Loading updates to synced record type(s) in ADS failed, invalidated record type(s): ");
            builder.append(recordTypesWithLoadEventWritten);
            if (recordTypesWithoutLoadEventWritten.size() > 0) {
                builder.append(" - Did not write a load event for the following record type(s) as there was a previously failed load event: ");
                builder.append(recordTypesWithoutLoadEventWritten);
            }

            LOG.error(builder.toString(), recordDataSyncException);
        } else if (recordTypesWithoutLoadEventWritten.size() > 0) {
            // Only repeat failures occurred, so the message is logged at debug level.
            LOG.debug(
                    "Loading updates to synced record type(s) in ADS failed, did not write a load event for record type(s): " + recordTypesWithoutLoadEventWritten + " because there was a previously failed load event for the record type(s)",
                    recordDataSyncException);
        }
    }

    /**
     * Deletes the shadow view and attributes from the replica, retrying with exponential backoff and fresh metadata while ADS answers
     * with an AdsUserInputException carrying {@link #CANNOT_DELETE_ATTRIBUTE_IN_VIEW_ERROR_CODE}. Other AdsUserInputExceptions are
     * rethrown, and the last retried exception is rethrown once the retry time is exceeded.
     */
    private void deleteShadowMetadataIfPresent(RecordDataLoadUpdate update) throws Exception {
        final SupportsReadOnlyReplicatedRecordType recordTypeDef = update.getRecordTypeDef();
        ReadOnlyReplicaMetadata replicaMetadata = update.getReplicaMetadata();

        // Runs only when the toggle is on and the metadata has shadow attributes. Otherwise there
        // is nothing to delete.
        if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()
                && replicaMetadata.getShadowAttributesMetadataAsPojoReadOnly() != null) {
            final String recordTypeName = recordTypeDef.getName();
            final String recordTypeUuid = recordTypeDef.getUuid();
            // Non-null only after a retryable failure, and the loop condition keeps looping while
            // it is set. After the first pass this is always non-null at the top of the loop.
            AdsUserInputException doRetryException = null;
            final int maxRetryMilliseconds = syncConfig.getMaxLoadUpdatesVsLoadUpdatesRetryMilliseconds();
            long sleepMillis = 5L;
            long startMillis = System.currentTimeMillis();

            do {
                // Once the retry time is used up, a pending retryable failure is rethrown. On the
                // first pass nothing is pending, so the first deletion always runs.
                if (System.currentTimeMillis() - startMillis > maxRetryMilliseconds) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("A concurrent bulk load occurred and conflicted with an immediate sync. In trying to clean up after the failure, an immediate sync thread timed out trying to delete the shadow metadata. This usually means it could have been already deleted by another immediate sync thread. Invalidating the replica for: " + recordTypeName + "; uuid: " + recordTypeUuid);
                    }
                    if (doRetryException != null) {
                        throw doRetryException;
                    }
                }

                // after a retriable failure, fetch fresh metadata before retrying the deletion
                if (doRetryException != null) {
                    LOG.debug("Failed to delete shadow metadata, fetching fresh metadata and retrying.");
                    setLatestRecordTypeAndMetadataOnUpdates(ImmutableList.of(update));
                    // The refreshed metadata may no longer have shadow attributes. In that case
                    // the deletion below is skipped and the loop ends.
                    replicaMetadata = update.getReplicaMetadata();
                }

                try {
                    if (replicaMetadata.getShadowAttributesMetadataAsPojoReadOnly() != null) {
                        recordTypeDataUnloader.unloadShadowViewAndAttributesFromReplica(replicaMetadata);
                        LOG.debug("Successfully deleted shadow metadata.");
                    }
                    // Clearing the exception after a successful deletion, or when there was
                    // nothing to delete, ends the loop.
                    doRetryException = null;
                } catch (AdsUserInputException e) {
                    // Only the one retryable code leads to a retry. Any other user input error
                    // escapes to the caller, which logs it and carries on with invalidation.
                    if (!CANNOT_DELETE_ATTRIBUTE_IN_VIEW_ERROR_CODE.equals(e.getCode())) {
                        throw e;
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Failed to delete shadow metadata, encountered the following error: " + e.getMessage());
                    }
                    doRetryException = e;
                    // The sleep happens here, before the next pass, so the next pass refetches
                    // metadata only after the backoff.
                    Thread.sleep(sleepMillis);
                    sleepMillis = (long) (sleepMillis * EXPONENTIAL_BACKOFF_FACTOR);
                }
            } while (doRetryException != null);
        }
    }

    private boolean didLatestLoadEventFail(String recordTypeUuid) {
        final List<ReplicaLoadEvent> replicaLoadEvents = replicaLoadEventService.getReplicaLoadEventsForRecordTypeUuids(ImmutableList.of(recordTypeUuid));
        // Treats the first event the service returns as the latest. An empty list, a null first
        // entry or any status other than FAILED counts as not failed.
        return replicaLoadEvents.size() > 0 &&
                replicaLoadEvents.get(0) != null &&
                ReplicaLoadEventStatus.FAILED.equals(replicaLoadEvents.get(0).getStatus());
    }

    private void logUpdateProductMetricsSuccess(List<RecordDataLoadUpdate> updates, ReplicaLoadContext context, long duration) {
        for (RecordDataLoadUpdate update : updates) {
            // A null exception selects the success metric in logUpdateProductMetrics.
            logUpdateProductMetrics(update, context, duration, null);
        }
    }

    private void logUpdateProductMetrics(RecordDataLoadUpdate update, ReplicaLoadContext context, long duration, RecordDataSyncException exception) {
        final ReadOnlyRecordSource sourceCfg = update.getRecordTypeDef().getSourceConfiguration();
        // Updates without a source configuration log no product metric.
        if (sourceCfg != null) {
            final RecordSourceType sourceType = sourceCfg.getSourceType();
            final RecordSourceSubType sourceSubType = sourceCfg.getSourceSubType();
            // The row count is the number of changed ids requested, not the number of rows read
            // from the source.
            final long numRows = update.getChangedIds().size();

            if (exception == null) {
                recordReplicaLoadMetricsLogger.logRecordUpdateSuccess(sourceType, sourceSubType, context, numRows, duration);
            } else {
                recordReplicaLoadMetricsLogger.logRecordUpdateFailure(sourceType, sourceSubType, context, exception, numRows, duration);
            }
        }
    }

}
