/*
 * Loads a fixed set of record ids from a source system into a replica. The ids are split into
 * batches, each batch is read through a by-id reader and converted into a record batch, and the
 * result is handed to a writer through a synchronous queue. readDataIntoQueue drives the loop,
 * readIdBatchWithRetries wraps each read in the shared retry helper, and readIdBatch times each
 * read. getSourceDataReader builds one reader lazily and caches it on the instance, and
 * getSourceExceptionTranslator uses that same reader. Each submission carries the running row
 * count and a flag telling the consumer whether more submissions follow.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.query.Cursor;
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
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.RateLimiter;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class ByIdBulkLoadController extends AbstractBulkLoadController<ByIdSourceDataReader> implements BulkLoadController {

  /**
   * Ids fixed at construction; being a set, an id is never requested twice, and the set's
   * iteration order decides which ids share a batch.
   */
  private final Set<Object> idsToLoad;
  /**
   * Null until the first getSourceDataReader call, then reused for every later call on this
   * controller.
   */
  private ByIdSourceDataReader idSourceDataReader;

  ByIdBulkLoadController(
      SourceDataReaderFactory sourceDataReaderFactory,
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
      Set<Object> idsToLoad,
      AdsWriteServiceSupplier writerServiceSupplier,
      Supplier<ExecutorService> executorServiceSupplier) {
    // Production path: no sleeper, real Guava rate limiters and the UTC system clock.
    this(sourceDataReaderFactory, sourceSystemConnectorFactory, sourceTableUrnParser,
        replicaLoadOperationSupport, syncConfig, syncRetryConfig, recordReplicaLoadMetricsLogger,
        syncDiskSpaceChecker, syncedRecordTypeValidationSupplier, syncFilterExpressionEvaluator, replicaEventWriter,
        null, RateLimiter::create, Clock.systemUTC(), recordAdsExceptionTranslator, replicaLoadEventReadService,
        idsToLoad, writerServiceSupplier, executorServiceSupplier);
  }

  /**
   * Lets tests inject the sleeper, rate limiter factory and clock that the other constructor
   * fixes.
   */
  @VisibleForTesting
  ByIdBulkLoadController(
      SourceDataReaderFactory sourceDataReaderFactory,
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
      Set<Object> idsToLoad,
      AdsWriteServiceSupplier writerServiceSupplier,
      Supplier<ExecutorService> executorServiceSupplier) {
    super(sourceDataReaderFactory, sourceSystemConnectorFactory, sourceTableUrnParser,
        replicaLoadOperationSupport, syncConfig, syncRetryConfig, recordReplicaLoadMetricsLogger,
        syncDiskSpaceChecker, syncedRecordTypeValidationSupplier, syncFilterExpressionEvaluator, replicaEventWriter,
        sleeper, rateLimiterCreator, clock, recordAdsExceptionTranslator, replicaLoadEventReadService,
        writerServiceSupplier, executorServiceSupplier);
    // Stored as passed, so later changes to the caller's set affect the ids read by a load that
    // starts afterwards.
    this.idsToLoad = idsToLoad;
  }

  /**
   * Reads every id batch in order and hands each non-empty converted batch to the queue, ending
   * with a submission whose more-data flag is false.
   */
  @Override
  <C extends Cursor> ByIdBulkLoadController.SyncResult readDataIntoQueue(
      ReplicaLoadEvent replicaLoadEvent,
      BulkLoadContext bulkLoadContext,
      ReplicaLoadContext replicaLoadContext,
      SupportsReadOnlyReplicatedRecordType recordType,
      ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
      C initialCursor,
      SynchronousQueue<WriteSubmission> bulkLoadBatchQueue,
      RetryListener retryListener)
      throws InterruptedException, InsufficientPrivilegesException, TimeoutException {
    ByIdBulkLoadController.SyncResult syncResult = new ByIdBulkLoadController.SyncResult();

    ByIdSourceDataReader sourceDataReader = getSourceDataReader(recordType,
        bulkLoadContext, replicaLoadTargetFieldsProvider, initialCursor);
    RateLimiter rateLimiter = getRateLimiter(bulkLoadContext);
    int totalBatchRetryCount = 0;
    // The configured maximum is read as a number of hours.
    Duration maxSyncDuration = Duration.ofHours(syncConfig.getMaxSyncDuration());
    // Taken from the injected clock so that the elapsed-time check in the loop can be controlled
    // in tests.
    Instant syncStartTime = Instant.now(clock);
    // Cancellation is checked only once, before any batch is read, and only when the feature is
    // enabled.
    if (replicaLoadContext.isCancelSyncFeatureEnabled()) {
      throwIfSyncCancelled(replicaLoadEvent);
    }

    // Consecutive chunks of the ids; with 2,500 ids and a limit of 1,000 per transaction this
    // gives batches of 1,000, 1,000 and 500.
    List<List<Object>> partitionedIdBatches = Lists.partition(Arrays.asList(this.idsToLoad.toArray()),
        syncConfig.getMaxNumRowUpdatesPerTransaction());

    // With no ids the loop never runs, so this single empty final submission is what tells the
    // consumer the load is over.
    if(partitionedIdBatches.isEmpty()){
      tryTransferOrThrow(bulkLoadBatchQueue, new WriteSubmission(0, null, false));
    }

    for(int i = 0; i < partitionedIdBatches.size(); i++) {
      List<Object> idBatch = partitionedIdBatches.get(i);
      // Duration and disk space are re-checked before each batch, so a long load fails between
      // batches rather than mid-read.
      throwIfMaxDurationExceeded(maxSyncDuration, syncStartTime);
      throwIfNotEnoughDiskSpace(bulkLoadContext, syncResult);

      // The limiter may be null, in which case batches are read without throttling.
      if (rateLimiter != null) {
        rateLimiter.acquire();
      }

      RetryResult<Batch> readRetryResult = readIdBatchWithRetries(sourceDataReader, bulkLoadContext.getRecordType().getUuid(), retryListener, idBatch);
      // Retries add up across all batches; the helper throws once the total passes the configured
      // maximum, even if no single batch failed often.
      totalBatchRetryCount = batchRetryHelper.incrementTotalBatchRetryCountOrThrowIfExceededMaxRetries(
          readRetryResult, totalBatchRetryCount, retryListener);

      Batch sourceDataBatch = readRetryResult.getResult();
      int numRowsInBatch = sourceDataBatch.numRows();
      // Counted before the limit check, so rows from a batch that pushes past the maximum still
      // count toward the failure.
      syncResult.addNumRowsRead(numRowsInBatch);

      int maxNumberOfRecords = bulkLoadContext.getMaxNumRecordsForSync();
      throwIfExceedsReplicaLoadLimit(bulkLoadContext, syncResult, maxNumberOfRecords);

      // A batch whose ids match no rows is skipped; if it is the last id batch, an empty final
      // submission ends the load.
      if (numRowsInBatch == 0) {
        if (i == partitionedIdBatches.size() - 1) {
          tryTransferOrThrow(bulkLoadBatchQueue, new WriteSubmission(0, null, false));
        }
        continue;
      }

      validateSourceDataBatch(sourceDataBatch, bulkLoadContext.getRecordType());
      RecordReplicaLoadOperationSupport.SourceBatchConversionResult batchConversionResult = replicaLoadOperationSupport.convertSourceBatchToRecordBatch(sourceDataBatch,
          bulkLoadContext.getSourceFieldToRecordFieldUuidMapping(), true);
      setInvalidValueMetrics(syncResult, batchConversionResult);
      // Re-checked before every handoff, so a replica configuration change during the load stops
      // it before stale data is written.
      syncedRecordTypeValidationSupplier
          .getRecordReplicaConfigurationComparator(bulkLoadContext.getRecordType())
          .validateReplicaConfigurationIsCurrent(bulkLoadContext.getRecordType(), replicaLoadContext);

      // True for every batch but the last; with three batches, i = 0 and 1 send true and i = 2
      // sends false.
      boolean isMoreDataAvailable = i < partitionedIdBatches.size() - 1;
      // The count is cumulative, not per batch: after batches of 1,000 and 500 rows, the second
      // submission carries 1,500. The queue has no capacity, so each transfer is a direct handoff
      // to the writer.
      tryTransferOrThrow(bulkLoadBatchQueue, new WriteSubmission(
          syncResult.getNumSourceRowsRead(),
          batchConversionResult.getResult(),
          isMoreDataAvailable));
    }

    // Returns the counters gathered in syncResult.
    return syncResult;
  }

  /**
   * The first attempt runs outside the retry loop; only a RuntimeException from it starts the
   * helper's retries, which rerun the same read of the same ids.
   */
  private RetryResult<Batch> readIdBatchWithRetries(
      ByIdSourceDataReader sourceDataReader,
      String recordTypeUuid,
      RetryListener retryListener,
      List<Object> ids)
  {
    try {
      return new RetryResult<>(true,
          readIdBatch(sourceDataReader, recordTypeUuid, ids));
    } catch (RuntimeException e) {
      return batchRetryHelper.retryLoop(e, true, retryListener,
          () -> readIdBatch(sourceDataReader, recordTypeUuid, ids));
    }
  }

  /**
   * The ids are copied into a new HashSet for the reader, and each read is timed under the
   * source-page metric for the record type.
   */
  private Batch readIdBatch(ByIdSourceDataReader sourceDataReader, String recordTypeUuid, List<Object> ids)
  {
    return recordReplicaLoadMetricsLogger.time(RecordReplicaLoadMetricsName.READ_SOURCE_DATA_PAGE, recordTypeUuid,
          () -> sourceDataReader.read(new HashSet<>(ids)));
  }

  /**
   * The context, fields provider and cursor are ignored; the reader depends only on the record
   * type's source configuration and uuid, and only the first call's record type is used.
   */
  @Override
  <C extends Cursor> ByIdSourceDataReader getSourceDataReader(
      SupportsReadOnlyReplicatedRecordType recordType,
      BulkLoadContext bulkLoadContext,
      ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
      C cursor) {
    if(this.idSourceDataReader == null) {
      this.idSourceDataReader = sourceDataReaderFactory.getByIdReader(recordType.getSourceConfiguration(),
          recordType.getUuid());
    }
    return this.idSourceDataReader;
  }

  /**
   * Asking for the translator also creates and caches the reader if no read has happened yet.
   */
  @Override
  <C extends Cursor> SourceExceptionTranslator getSourceExceptionTranslator(
      SupportsReadOnlyReplicatedRecordType recordType,
      BulkLoadContext bulkLoadContext,
      ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
      C cursor) {
    return getSourceDataReader(recordType, bulkLoadContext, replicaLoadTargetFieldsProvider, cursor)
        .getSourceExceptionTranslator();
  }
}
