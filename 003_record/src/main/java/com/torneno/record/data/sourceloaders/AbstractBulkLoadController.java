/*
 * Copies source rows into a replica by running a reader task and a writer task on a thread pool,
 * handing batches from one to the other through a synchronous queue. loadSourceDataToReplica
 * validates the source and builds a BulkLoadContext. It then calls performBulkLoad, which seeds
 * the load event, starts the subclass's readDataIntoQueue beside WriteConsumer.consume, waits for
 * them and merges their counts into one SyncResult. Subclasses supply the reader, the producer
 * loop and the exception translator, and the package-private helpers here are the checks that loop
 * can call: duration, disk space, cancel, row limit, null key, rate limit and queue handoff. Any
 * failure leaves as a translated RecordSourceException, a RecordDataSyncException passed through,
 * or a GenericDataSyncException.
 */
package com.torneno.record.data.sourceloaders;

import com.appian.data.client.AdsException;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.data.error.RecordSourceException;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.query.SourceDataReader;
import com.torneno.record.data.recordloaders.BulkLoadContext;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordTypeDataLoadService;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.SyncDiskSpaceChecker;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.write.AdsWriteService;
import com.torneno.record.data.write.AdsWriteServiceSupplier;
import com.torneno.record.data.write.WriteConsumer;
import com.torneno.record.data.write.WriteSubmission;
import com.torneno.record.datasync.error.ExceedsMaxSyncDurationException;
import com.torneno.record.datasync.error.ExceedsReplicaRowLimitException;
import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.datasync.error.SourceInvalidValueException;
import com.torneno.record.datasync.error.SyncManuallyCanceledException;
import com.torneno.record.datasync.error.TargetDiskFullException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.AllowedLoggingString;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordAdsInvalidValueMetricCategory;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventReadService;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.util.concurrent.RateLimiter;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Abstract base class containing logic common to bulk load controller implementations.
 */
abstract public class AbstractBulkLoadController<R extends SourceDataReader> implements BulkLoadController {

    private static final LoggerProvider LOG = LoggerProvider.get(AbstractBulkLoadController.class);

    final SourceDataReaderFactory sourceDataReaderFactory;
    final RecordReplicaLoadOperationSupport replicaLoadOperationSupport;
    final SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory;
    final SourceTableUrnParser sourceTableUrnParser;
    final SyncConfig syncConfig;
    final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
    final SyncDiskSpaceChecker syncDiskSpaceChecker;
    final SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier;
    final SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;
    final ReplicaEventWriter replicaEventWriter;
    /**
     * Takes a limit in permits per second and builds the limiter; only getRateLimiter calls it,
     * and only with a positive value.
     */
    final Function<Double, RateLimiter> rateLimiterCreator;
    final BatchRetryHelper batchRetryHelper;
    final BingeFinalizeRetryHelper bingeFinalizeRetryHelper;
    final Clock clock;
    final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
    final ReplicaLoadEventReadService replicaLoadEventReadService;
    final RecordDataSyncRetryConfiguration syncRetryConfig;
    final AdsWriteServiceSupplier adsWriteServiceSupplier;
    /**
     * Called once per performBulkLoad; that pool is shut down when the load ends, so every run
     * needs a fresh executor from here.
     */
    final Supplier<ExecutorService> executorServiceSupplier;

    AbstractBulkLoadController(SourceDataReaderFactory sourceDataReaderFactory,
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
                               AdsWriteServiceSupplier writeServiceFactory,
                               Supplier<ExecutorService> executorServiceSupplier
    ) {
        this.sourceSystemConnectorFactory = sourceSystemConnectorFactory;
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.syncConfig = syncConfig;
        this.sourceDataReaderFactory = sourceDataReaderFactory;
        this.replicaLoadOperationSupport = replicaLoadOperationSupport;
        this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
        this.syncDiskSpaceChecker = syncDiskSpaceChecker;
        this.syncedRecordTypeValidationSupplier = syncedRecordTypeValidationSupplier;
        this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
        this.replicaEventWriter = replicaEventWriter;
        this.rateLimiterCreator = rateLimiterCreator;
        this.syncRetryConfig = syncRetryConfig;
        // The sleeper is handed only to BatchRetryHelper and is not kept as a field, so it governs
        // only the pauses that helper makes between retries.
        this.batchRetryHelper = new BatchRetryHelper(syncRetryConfig, sleeper);
        this.clock = clock;
        this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
        this.bingeFinalizeRetryHelper = new BingeFinalizeRetryHelper(syncRetryConfig);
        this.replicaLoadEventReadService = replicaLoadEventReadService;
        this.adsWriteServiceSupplier = writeServiceFactory;
        this.executorServiceSupplier = executorServiceSupplier;
    }

    /**
     * Subclass hook that builds the reader of type R for a record type, context and cursor.
     */
    abstract <C extends Cursor> R getSourceDataReader(SupportsReadOnlyReplicatedRecordType recordType,
                                                      BulkLoadContext bulkLoadContext,
                                                      ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
                                                      C cursor);

    /**
     * Runs one producer/consumer load and returns the reader's SyncResult with the writer's row
     * count added. It throws the unwrapped task exception, a timeout or a replica-configuration
     * validation failure. The pool and the write service are always shut down on exit.
     */
    private <C extends Cursor> SyncResult performBulkLoad(ReplicaLoadEvent replicaLoadEvent,
                                                          BulkLoadContext bulkLoadContext,
                                                          ReplicaLoadContext replicaLoadContext,
                                                          SupportsReadOnlyReplicatedRecordType recordType,
                                                          ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
                                                          C initialCursor) throws Exception {

        // The event gets its row totals and rolling-sync flags before any data moves.
        intializeReplicaLoadEvent(replicaLoadEvent, bulkLoadContext, replicaLoadContext);
        ExecutorService bulkLoadThreadPool = executorServiceSupplier.get();
        // A SynchronousQueue has no capacity, so each hand-off blocks until the writer takes it,
        // and the reader is never more than one batch ahead of the writer.
        SynchronousQueue<WriteSubmission> bulkLoadBatchQueue = new SynchronousQueue<>();

        // One listener is shared by the write service and the reader task, so retries on both
        // sides report through the same metrics logger and context.
        RetryListener retryListener = createBatchRetryListener(bulkLoadContext);
        AdsWriteService writeService = adsWriteServiceSupplier.get(bulkLoadContext, retryListener);
        WriteConsumer writeConsumer = new WriteConsumer(writeService, bulkLoadBatchQueue);
        try {
            // The supplier cannot throw checked exceptions, so any failure is wrapped in a
            // RuntimeException here and unwrapped again in the ExecutionException handler below.
            CompletableFuture<SyncResult> dataReadProducer = CompletableFuture.supplyAsync(() -> {
                try {
                    return readDataIntoQueue(
                            replicaLoadEvent,
                            bulkLoadContext,
                            replicaLoadContext,
                            recordType,
                            replicaLoadTargetFieldsProvider,
                            initialCursor,
                            bulkLoadBatchQueue,
                            retryListener);
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
            }, bulkLoadThreadPool);

            // consume returns the number of rows written, which is later added to numRowsSynced.
            CompletableFuture<Integer> dataWriteConsumer = CompletableFuture.supplyAsync(() -> {
                try {
                    return writeConsumer.consume();
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
            }, bulkLoadThreadPool);

            // if any thread finishes with an exception this will halt and there might be threads dangling
            // there is a long timeout on this but the threads underlying the executor service will be shutdown later.
            CompletableFuture.anyOf(dataReadProducer, dataWriteConsumer).get(syncConfig.getMaxSyncDuration() * 2L, TimeUnit.HOURS);

            // These get calls have no timeout, so after anyOf returns they wait for both tasks. If
            // either task failed, get throws the ExecutionException handled below.
            SyncResult syncResult = dataReadProducer.get();
            // The writer's count is added to the SyncResult that the reader built, so rows read
            // and rows synced end up in one object.
            syncResult.addNumRowsSynced(dataWriteConsumer.get());
            // fail if the replica configuration changed during sync.
            syncedRecordTypeValidationSupplier.getRecordReplicaConfigurationComparator(bulkLoadContext.getRecordType())
                    .validateReplicaConfigurationIsCurrent(bulkLoadContext.getRecordType(), replicaLoadContext);
            return syncResult;

        } catch (ExecutionException e) {
            // unwrap the exception that the async tasks wrapped in a RuntimeException
            if (e.getCause() instanceof RuntimeException) {
                // The ExecutionException's cause is the RuntimeException made inside the task, and
                // its own cause is the exception readDataIntoQueue or consume actually threw.
                // Rethrowing that lets the translators see the real type.
                throw (Exception) e.getCause().getCause();
            }
            // Causes of any other kind propagate still wrapped, and loadSourceDataToReplica
            // translates them.
            throw e;
        } finally {
            // This runs on success, failure and timeout alike. shutdownNow interrupts whichever
            // task is still running, for example a reader blocked in offer after the writer has
            // failed.
            writeService.shutdown();
            bulkLoadThreadPool.shutdownNow();
        }
    }

    /**
     * Producer hook, run on the pool. The batches it hands to bulkLoadBatchQueue are what
     * WriteConsumer writes, and the SyncResult it returns becomes the result of performBulkLoad.
     */
    abstract <C extends Cursor> SyncResult readDataIntoQueue(ReplicaLoadEvent replicaLoadEvent,
                                                             BulkLoadContext bulkLoadContext,
                                                             ReplicaLoadContext replicaLoadContext,
                                                             SupportsReadOnlyReplicatedRecordType recordType,
                                                             ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
                                                             C initialCursor,
                                                             SynchronousQueue<WriteSubmission> bulkLoadBatchQueue,
                                                             RetryListener retryListener) throws InterruptedException, InsufficientPrivilegesException, TimeoutException;

    /**
     * Called from loadSourceDataToReplica with a null BulkLoadContext, because a failure may come
     * before the context exists. Implementations must accept null there.
     */
    abstract <C extends Cursor> SourceExceptionTranslator getSourceExceptionTranslator(
            SupportsReadOnlyReplicatedRecordType recordType,
            BulkLoadContext bulkLoadContext,
            ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
            C cursor);

    /**
     * Validates, builds the context, runs the load, then fills in totals and logs invalid-value
     * metrics. Every other exception is turned into a RecordSourceException or a
     * GenericDataSyncException.
     */
    @Override
    public <C extends Cursor> BulkSyncResult loadSourceDataToReplica(SupportsReadOnlyReplicatedRecordType recordType,
                                                                     ReplicaLoadContext replicaLoadContext,
                                                                     ReplicaLoadEvent replicaLoadEvent,
                                                                     ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
                                                                     C initialCursor) {
        try {
            validateSource(recordType);
            BulkLoadContext bulkLoadContext = createBulkLoadContext(recordType, replicaLoadContext);

            if (bulkLoadContext.shouldUseRollingSyncReader()) {
                // Logs only; when rolling sync is used, the row cap is written to the sensitive
                // log while the non-sensitive log gets just the record type UUID.
                LOG.nonSensitive().debug(LoggingString.SYNCING_LATEST_ROWS, bulkLoadContext.getRecordType().getUuid());
                LOG.sensitive().debug(String.format(
                        "Number of rows being synced: %d",
                        bulkLoadContext.getMaxNumRecordsForSync()
                ));
            }

            SyncResult syncResult = performBulkLoad(
                    replicaLoadEvent,
                    bulkLoadContext,
                    replicaLoadContext,
                    recordType,
                    replicaLoadTargetFieldsProvider,
                    initialCursor);

            // Totals are set after the load, so the fallback to the rows-read count sees the final
            // number.
            syncResult.setTotalSourceRows(bulkLoadContext);
            logMetrics(recordType, replicaLoadContext, syncResult.getInvalidValueMetricCounts());

            return syncResult;
        } catch (RecordDataSyncException originalException) {
            throw originalException;
        } catch (Exception originalException) {
            // The context is scoped to the try block, so null is passed here.
            throwException(originalException, getSourceExceptionTranslator(recordType, null, replicaLoadTargetFieldsProvider, initialCursor));
            // throwException always throws; this return exists only to satisfy the compiler.
            return null;
        }
    }

    /**
     * Reports the merged invalid-value counts, tagged with the record type's source type and
     * subtype.
     */
    void logMetrics(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadContext replicaLoadContext, Map<RecordAdsInvalidValueMetricCategory, Integer> invalidMetricsCount) {
        recordReplicaLoadMetricsLogger.logInvalidAdsValues(
                recordType.getSourceConfiguration().getSourceType(),
                recordType.getSourceConfiguration().getSourceSubType(),
                replicaLoadContext,
                invalidMetricsCount
        );
    }

    /**
     * The validator is chosen per record type. Anything it throws goes through the translation in
     * loadSourceDataToReplica.
     */
    void validateSource(SupportsReadOnlyReplicatedRecordType recordType) {
        syncedRecordTypeValidationSupplier.getSyncedRecordTypeSourceValidator(recordType)
                .validateSyncedSource(recordType);
    }

    BulkLoadContext createBulkLoadContext(SupportsReadOnlyReplicatedRecordType recordType,
                                          ReplicaLoadContext replicaLoadContext) {
        // Maps source field names to record field UUIDs, taken from the record type's source
        // configuration.
        Map<String, String> sourceFieldToRecordFieldUuidMapping =
                replicaLoadOperationSupport.makeSourceFieldToRecordFieldUuidMapping(recordType.getSourceConfiguration());

        return new BulkLoadContextImpl(
                recordType,
                sourceFieldToRecordFieldUuidMapping,
                replicaLoadContext,
                syncConfig,
                sourceTableUrnParser,
                sourceSystemConnectorFactory,
                syncFilterExpressionEvaluator
        );
    }

    /**
     * Compares whole seconds from the injected clock, and only a strictly greater elapsed time
     * throws. With a 2-hour maximum (7200 s), an elapsed 7200.9 s truncates to 7200 and passes,
     * while 7201 s throws. The exception carries toHours, which truncates, so 90 minutes is
     * reported as 1.
     */
    void throwIfMaxDurationExceeded(Duration maxSyncDuration, Instant syncStartTime) {
        if (Duration.between(syncStartTime, Instant.now(clock)).getSeconds() > maxSyncDuration.getSeconds()) {
            throw new ExceedsMaxSyncDurationException(maxSyncDuration.toHours());
        }
    }

    /**
     * Only a false answer from the checker stops the sync. An AdsException from the check is
     * logged and swallowed, so the sync continues. TargetDiskFullException is not an AdsException,
     * so it escapes the catch.
     */
    void throwIfNotEnoughDiskSpace(BulkLoadContext bulkLoadContext, SyncResult syncResult) {
        try {
            if (!syncDiskSpaceChecker.canProceed(
                    bulkLoadContext.getRecordType(),
                    bulkLoadContext.getTotalSourceRowsToSync(),
                    syncResult.getNumSourceRowsRead(),
                    bulkLoadContext.getBatchSize())) {
                String message = String.format(
                        "Unable to sync record type [name=\"%s\" uuid=%s]. Not enough disk space available on ADS.",
                        bulkLoadContext.getRecordType().getName(),
                        bulkLoadContext.getRecordType().getUuid());
                throw new TargetDiskFullException(new RecordTypeDataLoadService.RecordDataLoaderException(message));
            }
        } catch (AdsException e) {
            LOG.nonSensitive().error(e, LoggingString.ADS_DISK_SPACE_CHECK_FAILED);
        }
    }

    /**
     * Re-reads the event by id to pick up a cancel request made elsewhere. A missing event counts
     * as not cancelled, and only the ATTEMPTING_TO_CANCEL status stops the load.
     */
    void throwIfSyncCancelled(ReplicaLoadEvent replicaLoadEvent) {
        ReplicaLoadEvent refreshedReplicaLoadEvent = replicaLoadEventReadService.get(replicaLoadEvent.getId());
        if (refreshedReplicaLoadEvent != null && ReplicaLoadEventStatus.ATTEMPTING_TO_CANCEL.equals(refreshedReplicaLoadEvent.getStatus())) {
            throw new SyncManuallyCanceledException(refreshedReplicaLoadEvent.getCancelledBy());
        }
    }

    /**
     * Rejects the whole batch if any row has a null value in the record id source field, raising a
     * SourceInvalidValueException that carries the NULL_PK error code. An empty batch passes.
     */
    void validateSourceDataBatch(Batch sourceBatch, SupportsReadOnlyReplicatedRecordType recordType) {
        final boolean anyRowWithNullPk = sourceBatch.getRows().stream()
                .anyMatch(r -> r.get(recordType.getRecordIdSourceField().getSourceFieldName()) == null);
        if (anyRowWithNullPk) {
            SourceInvalidValueException exception = new SourceInvalidValueException();
            exception.addDetailedError(ErrorCode.RECORD_DATA_SYNC_SOURCE_DATA_NULL_PK);
            throw exception;
        }
    }

    /**
     * Copies row totals and rolling-sync flags onto the event; it is static because it touches no
     * controller state.
     */
    static void intializeReplicaLoadEvent(ReplicaLoadEvent replicaLoadEvent, BulkLoadContext bulkLoadContext, ReplicaLoadContext replicaLoadContext) {
        replicaLoadEvent.setTotalSourceRows(bulkLoadContext.getTotalRowsInSource());
        replicaLoadEvent.setTotalSourceRowsToSync(bulkLoadContext.getTotalSourceRowsToSync());
        replicaLoadEvent.setUsedRollingSync(bulkLoadContext.shouldUseRollingSyncReader());
        replicaLoadEvent.setRollingSyncEnabled(replicaLoadContext.isRollingSyncEnabledForRecord(bulkLoadContext.getRecordType()));
    }

    /**
     * A null, zero or negative limit means no limiting, and null is returned, so callers must
     * null-check. A value of 0.5 is passed unchanged to rateLimiterCreator.
     */
    RateLimiter getRateLimiter(BulkLoadContext bulkLoadContext) {
        final Double batchesPerSecondLimit = bulkLoadContext.getRecordType().getSourceConfiguration().getReadRateLimit();
        return batchesPerSecondLimit != null && batchesPerSecondLimit > 0 ? rateLimiterCreator.apply(batchesPerSecondLimit) : null;
    }

    /**
     * Waits up to getMaxWaitForWriteQueue minutes for the writer to take the submission, so
     * success means the writer now holds it. If the writer never takes it, this throws a
     * TimeoutException. An interrupt, such as the one from shutdownNow, surfaces as
     * InterruptedException.
     */
    void tryTransferOrThrow(SynchronousQueue<WriteSubmission> bulkLoadBatchQueue, WriteSubmission writeSubmission) throws InterruptedException, TimeoutException {
        boolean completed = bulkLoadBatchQueue.offer(writeSubmission, syncConfig.getMaxWaitForWriteQueue(), TimeUnit.MINUTES);
        if (!completed) {
            throw new TimeoutException("ADS Write Service did not pick up write request");
        }
    }

    /**
     * The test is strictly greater, so reading exactly the limit is allowed: with a maximum of
     * 1000, a count of 1000 passes and 1001 throws.
     */
    void throwIfExceedsReplicaLoadLimit(BulkLoadContext bulkLoadContext, SyncResult syncResult, int maxNumberOfRecords) {
        if (syncResult.getNumSourceRowsRead() > maxNumberOfRecords) {
            LOG.nonSensitive().debug(LoggingString.EXCEEDED_MAX_NUMBER_OF_ROWS, bulkLoadContext.getRecordType().getUuid());
            LOG.sensitive().debug(String.format("Max number of records: %d", maxNumberOfRecords));
            throw new ExceedsReplicaRowLimitException();
        }
    }

    /**
     * Merges the running counts with one batch's counts, summing per category. For example, {A:2,
     * B:1} plus {A:3} gives {A:5, B:1}. Collectors.toMap throws if any count is null.
     */
    static void setInvalidValueMetrics(SyncResult syncResult, RecordReplicaLoadOperationSupport.SourceBatchConversionResult batchConversionResult) {
        syncResult.setInvalidValueMetricCounts(Stream.of(
                        syncResult.getInvalidValueMetricCounts(),
                        batchConversionResult.getInvalidValueMetricCounts()
                ).flatMap(m -> m.entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum)));
    }

    /**
     * Always throws. It uses the translator's result when there is one, and wraps the original in
     * a GenericDataSyncException when the translator returns null or fails itself.
     */
    void throwException(Exception originalException, SourceExceptionTranslator sourceExceptionTranslator) {
        RecordSourceException recordDataSyncException = null;
        try {
            recordDataSyncException = sourceExceptionTranslator.translateSourceException(originalException);
        } catch (Exception ignored) {
            // untranslatable exceptions are wrapped in a GenericDataSyncException below
        }
        if (recordDataSyncException != null) {
            throw recordDataSyncException;
        }
        throw new GenericDataSyncException(originalException);
    }

    /**
     * Tags retry metrics with the source type, subtype and replica load context of this load.
     */
    private RetryListener createBatchRetryListener(BulkLoadContext bulkLoadContext) {
        final ReadOnlyRecordSource sourceCfg = bulkLoadContext.getRecordType().getSourceConfiguration();
        return new BatchRetryListener(
                sourceCfg.getSourceType(),
                sourceCfg.getSourceSubType(),
                bulkLoadContext.getReplicaLoadContext(),
                recordReplicaLoadMetricsLogger);
    }

    /**
     * Message templates allowed in the non-sensitive log; the %s placeholders are filled from the
     * logger call's arguments.
     */
    private enum LoggingString implements AllowedLoggingString {
        SYNCING_LATEST_ROWS("Syncing latest rows for recordType[uuid=%s]"),
        EXCEEDED_MAX_NUMBER_OF_ROWS("Exceeded max number of rows during full sync for record type with UUID: %s"),
        ADS_DISK_SPACE_CHECK_FAILED("ADS disk space check invocation failed. Sync will continue.");

        private final String logMessage;

        LoggingString(String logMessage) {
            this.logMessage = logMessage;
        }

        @Override
        public String getNonSensitiveLogMessage() {
            return logMessage;
        }
    }

    /**
     * Mutable accumulator for one load; its fields are plain and unsynchronized. performBulkLoad
     * reads it only after the producer future has completed.
     */
    static final class SyncResult implements BulkSyncResult {

        /**
         * Stays 0 until setTotalSourceRows runs after the load.
         */
        private int totalSourceRows;
        private int numSourceRowsRead = 0;
        private int numRowsSynced = 0;
        private Cursor cursor;
        private Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts = new HashMap<>();

        @Override
        public int getTotalSourceRows() {
            return totalSourceRows;
        }

        /**
         * Integer.MIN_VALUE from the context marks an unknown source total, and the rows-read
         * count is used instead. For example, MIN_VALUE with 5000 rows read gives 5000.
         */
        void setTotalSourceRows(BulkLoadContext bulkLoadContext) {
            this.totalSourceRows = bulkLoadContext.getTotalRowsInSource() != Integer.MIN_VALUE ?
                    bulkLoadContext.getTotalRowsInSource() : this.getNumSourceRowsRead();
        }

        @Override
        public int getNumSourceRowsRead() {
            return numSourceRowsRead;
        }

        /**
         * Plain int addition, with no overflow check.
         */
        void addNumRowsRead(int numRowsInBatch) {
            this.numSourceRowsRead = this.numSourceRowsRead + numRowsInBatch;
        }

        @Override
        public int getNumRowsSynced() {
            return numRowsSynced;
        }

        void addNumRowsSynced(int numRowsSynced) {
            this.numRowsSynced = this.numRowsSynced + numRowsSynced;
        }

        @Override
        public Cursor getCursor() {
            return this.cursor;
        }

        /**
         * Exposed to callers as part of the returned BulkSyncResult.
         */
        void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        Map<RecordAdsInvalidValueMetricCategory, Integer> getInvalidValueMetricCounts() {
            return invalidValueMetricCounts;
        }

        /**
         * setInvalidValueMetrics replaces the whole map with a merged copy rather than updating it
         * in place.
         */
        void setInvalidValueMetricCounts(Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts) {
            this.invalidValueMetricCounts = invalidValueMetricCounts;
        }
    }
}
