/*
 * Runs a bulk load by pulling pages from a source system one at a time through a cursor-driven
 * sequential reader, converting each page to a record batch and handing it to a writer through a
 * SynchronousQueue. readDataIntoQueue drives the loop; before each read it checks the sync
 * duration, disk space and rate limit, and it retries failed reads through batchRetryHelper.
 * Incremental loads start from a cursor built from the start time of the latest completed load,
 * while full loads start from the reader's default cursor. The reader is created once and cached
 * in a field, so the page loop and getSourceExceptionTranslator share the same instance. A load
 * ends after a submission whose more-data flag is false, or after an empty terminal submission
 * when the source returns zero rows.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.ExpressionTransformationState;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.data.recordloaders.BulkLoadContext;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.SyncDiskSpaceChecker;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.write.AdsWriteServiceSupplier;
import com.torneno.record.data.write.WriteSubmission;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.metrics.RecordReplicaLoadMetricsName;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventReadService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.RateLimiter;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A {@link BulkLoadController} that requests pages of data from the source system sequentially.
 * Pages are controlled by {@link Cursor}s.
 */
public class SequentialBulkLoadController extends AbstractBulkLoadController<SequentialSourceDataReader> implements BulkLoadController {

    /**
     * Lazily assigned by getSourceDataReader only while null, so every later call on this
     * controller returns the first reader built, whatever record type, context or cursor it is
     * passed.
     */
    private SequentialSourceDataReader sequentialSourceDataReader;
    /**
     * Kept here rather than passed to the superclass, because only usesRelatedRecordSourceFilters
     * needs it to build the filter evaluation context.
     */
    private final ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext;

    /**
     * Production constructor: passes a null sleeper, RateLimiter::create as the limiter factory
     * and a UTC system clock to the full constructor.
     */
    SequentialBulkLoadController(SourceDataReaderFactory sourceDataReaderFactory,
                                 SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory,
                                 SourceTableUrnParser sourceTableUrnParser,
                                 RecordReplicaLoadOperationSupport replicaLoadOperationSupport,
                                 SyncConfig syncConfig,
                                 RecordDataSyncRetryConfiguration syncRetryConfig,
                                 RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
                                 SyncDiskSpaceChecker syncDiskSpaceChecker,
                                 SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
                                 SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
                                 ReplicaEventWriter replicaEventWriter,
                                 RecordAdsExceptionTranslator recordAdsExceptionTranslator,
                                 ReplicaLoadEventReadService replicaLoadEventReadService,
                                 ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext,
                                 AdsWriteServiceSupplier adsWriteServiceSupplier,
                                 Supplier<ExecutorService> executorServiceSupplier) {
        this(sourceDataReaderFactory, sourceSystemConnectorFactory, sourceTableUrnParser, replicaLoadOperationSupport, syncConfig,
            syncRetryConfig, recordReplicaLoadMetricsLogger, syncDiskSpaceChecker, syncedRecordTypeValidationSupplier,
                syncFilterExpressionEvaluator, replicaEventWriter, null, RateLimiter::create, Clock.systemUTC(),
                recordAdsExceptionTranslator, replicaLoadEventReadService, providesRecordSourceFilterEvalContext, adsWriteServiceSupplier,
                executorServiceSupplier);
    }

    /**
     * Full constructor that lets tests inject the sleeper, the rate limiter factory and the clock
     * used to time the sync.
     */
    @VisibleForTesting
    SequentialBulkLoadController(SourceDataReaderFactory sourceDataReaderFactory,
                                 SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory,
                                 SourceTableUrnParser sourceTableUrnParser,
                                 RecordReplicaLoadOperationSupport replicaLoadOperationSupport,
                                 SyncConfig syncConfig,
                                 RecordDataSyncRetryConfiguration syncRetryConfig,
                                 RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
                                 SyncDiskSpaceChecker syncDiskSpaceChecker,
                                 SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
                                 SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
                                 ReplicaEventWriter replicaEventWriter,
                                 Consumer<Long> sleeper,
                                 Function<Double, RateLimiter> rateLimiterCreator,
                                 Clock clock,
                                 RecordAdsExceptionTranslator recordAdsExceptionTranslator,
                                 ReplicaLoadEventReadService replicaLoadEventReadService,
                                 ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext,
                                 AdsWriteServiceSupplier adsWriteServiceSupplier,
                                 Supplier<ExecutorService> executorServiceSupplier) {
        super(sourceDataReaderFactory, sourceSystemConnectorFactory, sourceTableUrnParser, replicaLoadOperationSupport, syncConfig,
            syncRetryConfig, recordReplicaLoadMetricsLogger, syncDiskSpaceChecker, syncedRecordTypeValidationSupplier,
                syncFilterExpressionEvaluator, replicaEventWriter, sleeper, rateLimiterCreator, clock, recordAdsExceptionTranslator,
                replicaLoadEventReadService, adsWriteServiceSupplier, executorServiceSupplier);
        this.providesRecordSourceFilterEvalContext = providesRecordSourceFilterEvalContext;
    }

    /**
     * Reads pages until the source reports no more data, the row limit is reached with
     * related-record filters, or a zero-row page arrives. Each converted page is transferred to
     * bulkLoadBatchQueue. Returns the accumulated SyncResult holding the rows read and the last
     * cursor, and throws instead when a duration, disk, limit, retry, cancellation or
     * configuration check fails.
     */
    @Override
    <C extends Cursor> SyncResult readDataIntoQueue(ReplicaLoadEvent replicaLoadEvent,
                                                    BulkLoadContext bulkLoadContext,
                                                    ReplicaLoadContext replicaLoadContext,
                                                    SupportsReadOnlyReplicatedRecordType recordType,
                                                    ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
                                                    C initialCursor,
                                                    SynchronousQueue<WriteSubmission> bulkLoadBatchQueue,
                                                    RetryListener retryListener)
            throws InterruptedException, InsufficientPrivilegesException, TimeoutException {
        SyncResult syncResult = new SyncResult();
        // Unchecked cast of the cached reader to this call's cursor type.
        SequentialSourceDataReader<C> sequentialSourceDataReader = (SequentialSourceDataReader<C>) getSourceDataReader(
            recordType, bulkLoadContext, replicaLoadTargetFieldsProvider, initialCursor);
        // For an incremental load with a completed prior load, the cursor is built from that
        // load's start time in milliseconds (for example 1700000000000L); otherwise the reader's
        // no-argument initial cursor is used.
        C cursor = lastSuccessfulSyncStartTime(recordType, replicaLoadContext.getReplicaLoadCause()).map(sequentialSourceDataReader::getInitialCursor)
            .orElseGet(sequentialSourceDataReader::getInitialCursor);

        // May be null, in which case pages are fetched without throttling.
        RateLimiter rateLimiter = getRateLimiter(bulkLoadContext);

        int maxNumberOfRecords = bulkLoadContext.getMaxNumRecordsForSync();
        // The configured value is read as hours, so a setting of 4 allows PT4H measured from
        // syncStartTime.
        Duration maxSyncDuration = Duration.ofHours(syncConfig.getMaxSyncDuration());
        Instant syncStartTime = Instant.now(clock);

        // Cancellation is checked once, before the first page; the loop itself does not re-check
        // it.
        if (replicaLoadContext.isCancelSyncFeatureEnabled()) {
            throwIfSyncCancelled(replicaLoadEvent);
        }

        boolean isMoreDataAvailable = true;
        // Evaluated once per sync; it selects how the row limit is enforced inside the loop.
        boolean doesFilterOnRelatedRecords = usesRelatedRecordSourceFilters(recordType);

        int totalBatchRetryCount = 0;

        while(isMoreDataAvailable) {
            // The time and disk checks run before every fetch, so a sync that is over its limit
            // stops before issuing another source read.
            throwIfMaxDurationExceeded(maxSyncDuration, syncStartTime);

            throwIfNotEnoughDiskSpace(bulkLoadContext, syncResult);

            if (rateLimiter != null) {
                rateLimiter.acquire(); //acquire will block if we call too often so we do it before fetching
            }
            // Retries reread the same cursor, so a failed page is refetched rather than skipped.
            RetryResult<BatchWithCursor<C>> readRetryResult = readBatchWithRetries(sequentialSourceDataReader, cursor,
                    bulkLoadContext.getBatchSize(), bulkLoadContext.getRecordType().getUuid(), retryListener);
            // Retries accumulate across all pages of this sync, so many small retry runs can still
            // exceed the maximum and abort the load.
            totalBatchRetryCount = batchRetryHelper.incrementTotalBatchRetryCountOrThrowIfExceededMaxRetries(readRetryResult,
                    totalBatchRetryCount, retryListener);

            BatchWithCursor<C> batchWithCursor = readRetryResult.getResult();
            // Recorded before the empty-page check, so even a zero-row page leaves its next cursor
            // in the result.
            syncResult.setCursor(batchWithCursor.getNextCursor());

            int numRowsInBatch = batchWithCursor.numRows();
            syncResult.addNumRowsRead(numRowsInBatch);

            // We do not throw ExceededReplicaLoadLimitException if we are querying with related record sync filters
            // Instead, we terminate the page loop once the limit is reached
            if (!doesFilterOnRelatedRecords) {
                // Counts are cumulative: with a limit of 1000 and pages of 400, the third page
                // brings the total to 1200 and the check runs before that page is submitted.
                throwIfExceedsReplicaLoadLimit(bulkLoadContext, syncResult, maxNumberOfRecords);
            }

            // An empty page still sends a terminal submission with zero rows, no batch and no more
            // data, so the consumer learns the load is over; validation and conversion are
            // skipped.
            if (numRowsInBatch == 0) {
                // stop when we run out of data from the source
                tryTransferOrThrow(bulkLoadBatchQueue, new WriteSubmission(0, null, false));
                break;
            }

            // Validation runs before conversion, so an invalid page is never converted or
            // submitted.
            validateSourceDataBatch(batchWithCursor, bulkLoadContext.getRecordType());

            // Full loads remove nulls, incremental loads keep them
            boolean shouldFilterNulls = !replicaLoadContext.getReplicaLoadCause().isIncremental();
            // Maps source field names to record field UUIDs for this page; nulls are dropped only
            // for full loads.
            RecordReplicaLoadOperationSupport.SourceBatchConversionResult batchConversionResult = replicaLoadOperationSupport.convertSourceBatchToRecordBatch(batchWithCursor,
                bulkLoadContext.getSourceFieldToRecordFieldUuidMapping(), shouldFilterNulls);
            // Invalid-value counts from the conversion are added to the sync result's metrics.
            setInvalidValueMetrics(syncResult, batchConversionResult);
            // The cursor advances only after the page has been validated and converted, so an
            // exception leaves it at the failed page.
            cursor = batchWithCursor.getNextCursor();
            isMoreDataAvailable = batchWithCursor.isMoreDataAvailable();

            // With related record sync filters the limit cannot be enforced by throwing ExceededReplicaLoadLimitException,
            // so we terminate by setting isMoreDataAvailable = false once the accumulated rows reach the limit
            if (doesFilterOnRelatedRecords && syncResult.getNumSourceRowsRead() >= maxNumberOfRecords) {
                // The page that crosses the limit is still submitted in full: with a limit of 1000
                // and pages of 400, the third page brings 1200 rows and ends the loop, so the
                // total can exceed the limit by up to one page.
                isMoreDataAvailable = false;
            }

            // Check that our sync settings haven't changed and are still current
            syncedRecordTypeValidationSupplier.getRecordReplicaConfigurationComparator(bulkLoadContext.getRecordType())
                    .validateReplicaConfigurationIsCurrent(bulkLoadContext.getRecordType(), replicaLoadContext);

            // A SynchronousQueue has no capacity, so this hands the batch directly to the
            // consumer; the row count sent is the running total, not this page's size.
            tryTransferOrThrow(
                bulkLoadBatchQueue,
                new WriteSubmission(
                    syncResult.getNumSourceRowsRead(),
                    batchConversionResult.getResult(),
                    isMoreDataAvailable)
            );
        }

        return syncResult;
    }

    @Override
    <C extends Cursor> SourceExceptionTranslator getSourceExceptionTranslator(SupportsReadOnlyReplicatedRecordType recordType,
            BulkLoadContext bulkLoadContext, ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider, C cursor) {
        // Goes through the cached reader, so the translator belongs to whichever reader this
        // controller created first.
        return getSourceDataReader(recordType, bulkLoadContext, replicaLoadTargetFieldsProvider, cursor).getSourceExceptionTranslator();
    }

    /**
     * The first attempt runs outside the retry helper and is wrapped with the flag true; only a
     * RuntimeException starts retryLoop, which receives the original exception and a lambda
     * reading the same cursor and batch size.
     */
    private <C extends Cursor> RetryResult<BatchWithCursor<C>> readBatchWithRetries(
            SequentialSourceDataReader<C> sequentialSourceDataReader, C cursor, int batchSize, String recordTypeUuid,
            RetryListener retryListener) {
        try {
            return new RetryResult<>(true, readBatch(sequentialSourceDataReader, cursor, batchSize, recordTypeUuid));
        } catch (RuntimeException ex) {
            return batchRetryHelper.retryLoop(ex, true, retryListener,
                    () -> readBatch(sequentialSourceDataReader, cursor, batchSize, recordTypeUuid));
        }
    }

    private <C extends Cursor> BatchWithCursor<C> readBatch(SequentialSourceDataReader<C> sequentialSourceDataReader,
                                                            C cursor, int batchSize, String recordTypeUuid) {
        // Each page read is timed under READ_SOURCE_DATA_PAGE, keyed by the record type UUID.
        return recordReplicaLoadMetricsLogger.time(RecordReplicaLoadMetricsName.READ_SOURCE_DATA_PAGE, recordTypeUuid,
            () -> sequentialSourceDataReader.readNext(cursor, batchSize)
        );
    }

    private boolean usesRelatedRecordSourceFilters(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        // The stored source filter expression is parsed and checked in a context that binds the
        // record type, to see whether it filters on related records.
        Expression sourceFilter = Expression.of(recordTypeDefinition.getSourceConfiguration()
                .getSourceFilterExpr(), ExpressionTransformationState.STORED);
        return syncFilterExpressionEvaluator.usesRelatedRecordSyncFilter(sourceFilter,
                providesRecordSourceFilterEvalContext.getAppianScriptContextWithRecordTypeBinding(recordTypeDefinition));
    }

    private Optional<Long> lastSuccessfulSyncStartTime(
            SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadCause replicaLoadCause) {
        // Only incremental loads look up earlier loads; full loads always return empty and use the
        // default cursor.
        if (replicaLoadCause.isIncremental()) {
            List<ReplicaLoadEvent> loadEvents = replicaLoadEventReadService
                    .getCompletedReplicaLoadEventsForRecordTypeUuids(List.of(recordType.getUuid()));
            // Takes the first completed event returned by the read service, so the chosen start
            // time depends on the order that service returns.
            return loadEvents.isEmpty()? Optional.empty() : Optional.of(loadEvents.get(0).getStartTimeMs());
        }
        return Optional.empty();
    }
    @Override
    @VisibleForTesting
    public <C extends Cursor> SequentialSourceDataReader<?> getSourceDataReader(SupportsReadOnlyReplicatedRecordType recordType,
            BulkLoadContext bulkLoadContext, ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider, C cursor) {
        // The reader is built once from the first arguments and cached for the lifetime of this
        // controller.
        if (sequentialSourceDataReader == null) {
            sequentialSourceDataReader = sourceDataReaderFactory.getSequentialReader(recordType.getSourceConfiguration(),
                    recordType.getUuid(), bulkLoadContext, replicaLoadTargetFieldsProvider, cursor);
        }
        return sequentialSourceDataReader;
    }

}
