package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsException;
import com.appian.data.client.AdsMergeConflictException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Reservation;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.SyncTransaction;
import com.torneno.record.data.recordloaders.SyncedPrimaryKeysLoader;
import com.torneno.record.data.recordloaders.ads.reservation.DataClientReservationSupplier;
import com.torneno.record.data.recordloaders.ads.reservation.ReservationSource;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.datasync.error.ExceedsReplicaRowLimitException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.metrics.RecordReplicaLoadMetricsName;
import com.torneno.record.replicaupdate.ByIdTransformingSourceReader;
import com.torneno.record.service.ImmediateSyncRecordRetryMetricsLogger;
import com.torneno.record.service.RecordIdSourceFieldProvider;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.security.auth.SpringSecurityContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Drains the primary-keys-requiring-sync table for a record type. Each batch's source data goes
 * into the shadow table, and its keys are removed in the same transaction.
 */
public class AdsSyncedPrimaryKeysLoader implements SyncedPrimaryKeysLoader {
  private static final LoggerProvider LOG = LoggerProvider.get(AdsSyncedPrimaryKeysLoader.class);

  private final ByIdTransformingSourceReader byIdTransformingSourceReader;
  private final DataClient dataClient;
  private final RecordReplicaLoadMetricsLogger metricsLogger;
  private final SyncedRecordsRowCountQuery syncedRecordsRowCountQuery;
  private final SourceDataReaderFactory sourceDataReaderFactory;
  private final SyncConfig syncConfig;
  private final SyncNemesisProvider nemesisProvider;
  private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
  private final SpringSecurityContext springSecurityContext;
  private final RecordIdSourceFieldProvider recordIdSourceFieldProvider;
  private final AdsSyncLockHelper adsSyncLockHelper;
  private final AdsSyncedPrimaryKeysHelper adsSyncedPrimaryKeysHelper;
  private final ImmediateSyncRecordRetryMetricsLogger immediateSyncRecordRetryMetricsLogger;
  private final DataClientReservationSupplier dataClientReservationSupplier;

  public AdsSyncedPrimaryKeysLoader(ByIdTransformingSourceReader byIdTransformingSourceReader,
      DataClient dataClient,
      RecordReplicaLoadMetricsLogger metricsLogger,
      SyncedRecordsRowCountQuery syncedRecordsRowCountQuery,
      SourceDataReaderFactory sourceDataReaderFactory,
      SyncConfig syncConfig,
      SyncNemesisProvider nemesisProvider,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      SpringSecurityContext springSecurityContext,
      RecordIdSourceFieldProvider recordIdSourceFieldProvider,
      AdsSyncLockHelper adsSyncLockHelper,
      AdsSyncedPrimaryKeysHelper adsSyncedPrimaryKeysHelper,
      ImmediateSyncRecordRetryMetricsLogger immediateSyncRecordRetryMetricsLogger,
      DataClientReservationSupplier dataClientReservationSupplier) {
    this.dataClient = dataClient;
    this.byIdTransformingSourceReader = byIdTransformingSourceReader;
    this.metricsLogger = metricsLogger;
    this.syncedRecordsRowCountQuery = syncedRecordsRowCountQuery;
    this.sourceDataReaderFactory = sourceDataReaderFactory;
    this.syncConfig = syncConfig;
    this.nemesisProvider = nemesisProvider;
    this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    this.springSecurityContext = springSecurityContext;
    this.recordIdSourceFieldProvider = recordIdSourceFieldProvider;
    this.adsSyncLockHelper = adsSyncLockHelper;
    this.adsSyncedPrimaryKeysHelper = adsSyncedPrimaryKeysHelper;
    this.immediateSyncRecordRetryMetricsLogger = immediateSyncRecordRetryMetricsLogger;
    this.dataClientReservationSupplier = dataClientReservationSupplier;
  }

  /**
   * Repeatedly reads a batch of primary keys requiring sync, loads the record data from the source for those
   * records, and writes it into the replica table, until no primary keys requiring sync remain.
   */
  @Override
  public void processUpdatedPrimaryKeys(SupportsReadOnlyReplicatedRecordType recordType,
      ReplicaLoadContext replicaLoadContext) {
    metricsLogger.time(RecordReplicaLoadMetricsName.QUEUE_PROCESSING_DURATION, recordType.getUuid(), () -> {
      Set<Object> primaryKeysToLoad = adsSyncedPrimaryKeysHelper.read(recordType.getUuid());
      ReplicaLoadCause replicaLoadCause = replicaLoadContext.getReplicaLoadCause();
      // An empty first read still logs a count of zero, and it returns before any reservation is
      // claimed.
      if (primaryKeysToLoad.isEmpty()) {
        metricsLogger.getCounterLogger().logUpdatedPrimaryKeysProcessed(0L, replicaLoadCause);
        return;
      }

      long totalPrimaryKeysProcessed = 0L;
      // One reservation is held for the whole drain loop and is shared by every transaction
      // created inside it.
      try (Reservation reservation = dataClientReservationSupplier.claim(ReservationSource.BULK_SYNC);) {
        do {
          // The keys from one read are split into batches of the updated-rows batch size. For
          // example, 2500 keys with a size of 1000 give batches of 1000, 1000 and 500. Guava
          // rejects a size below 1.
          List<List<Object>> resultBatches = com.google.common.collect.Lists.partition(primaryKeysToLoad.stream().toList(), syncConfig.getUpdatedRowsBatchSize());
          processUpdatedPkResultBatchesWithRetry(recordType, resultBatches, replicaLoadContext, reservation);
          // This counts every key read, including keys that were only removed after a merge
          // conflict.
          totalPrimaryKeysProcessed += primaryKeysToLoad.size();

          // confirm we still have not exceeded max allocated replica rows
          enforceMaxSyncedRowsLimit(recordType, replicaLoadContext);
          // The loop ends only when a read returns no keys, so keys added to the table while the
          // loop runs are processed too.
          primaryKeysToLoad = adsSyncedPrimaryKeysHelper.read(recordType.getUuid());
        } while (!primaryKeysToLoad.isEmpty());

        if (LOG.isDebugEnabled()) {
          LOG.sensitive().debug("Bulk Sync: During WRITE_UPDATED_PRIMARY_KEYS_PHASE, # of primary keys processed: " + totalPrimaryKeysProcessed);
        }
      } catch (AdsException exception) {
        throw recordAdsExceptionTranslator.translateAdsException(exception, recordType);
      } finally {
        // This runs on success and on failure, so a failed run still reports the keys counted
        // before the error.
        metricsLogger.getCounterLogger().logUpdatedPrimaryKeysProcessed(totalPrimaryKeysProcessed, replicaLoadCause);
      }
    });
  }

  /**
   * Each call builds a new transaction with its own empty list, bound to the caller's reservation.
   */
  public SyncTransaction createSyncTransaction(String userName, Reservation reservation) {
    return new AdsSyncTransaction(dataClient,
        nemesisProvider,
        recordAdsExceptionTranslator,
        springSecurityContext,
        userName,
        recordIdSourceFieldProvider,
        adsSyncLockHelper,
        adsSyncedPrimaryKeysHelper,
        new ArrayList<>(),
        reservation,
        immediateSyncRecordRetryMetricsLogger);
  }

  /**
   * For updated primary keys, we get the up-to-date values from the source, write those values to the shadow table
   * and remove the keys from the primary keys requiring sync table.
   *
   * @param primaryKeysToLoad primary keys to process in this transaction.
   */
  private void processUpdatedPkResultBatch(SupportsReadOnlyReplicatedRecordType recordType,
      List<Object> primaryKeysToLoad,
      ReplicaLoadContext replicaLoadContext,
      Reservation reservation) {
    Set<Object> primaryKeys = new HashSet<>(primaryKeysToLoad);
    // create a transaction
    SyncTransaction syncTransaction = createSyncTransaction(replicaLoadContext.getUserNameForReplicaWrite(), reservation);
    // Source data is fetched before anything is written. If the fetch throws, the keys stay in the
    // table and nothing is committed for this batch.
    Batch sourceBatch = fetchUpdatedSourceData(recordType, primaryKeys, replicaLoadContext);

    // TEST POINT -- just before the ADS commit
    nemesisProvider.get().bulkSync_justBeforeUpdatedPkAdsCommit();

    // Key removal and the shadow update go into one transaction, so both are committed together by
    // commitImmediate.
    syncTransaction.removeFromPksRequiringSync(recordType.getUuid(), primaryKeys);
    syncTransaction.updateShadow(recordType, sourceBatch, primaryKeys);
    syncTransaction.commitImmediate();
  }

  private Batch fetchUpdatedSourceData(SupportsReadOnlyReplicatedRecordType recordType,
      Set<Object> updatedIds,
      ReplicaLoadContext replicaLoadContext) {
    if (LOG.isDebugEnabled()) {
      LOG.sensitive().debug("Fetching source data for the " + recordType.getUuid() + " record type with the following ids: " + updatedIds);
    }

    ByIdSourceDataReader byIdReader = sourceDataReaderFactory.getByIdReader(recordType.getSourceConfiguration(), recordType.getUuid());
    return byIdTransformingSourceReader.read(byIdReader, recordType, updatedIds, replicaLoadContext);
  }

  /**
   * Throws only when the count is strictly greater than the limit; a count equal to the limit
   * passes. Rolling sync uses the buffered maximum.
   */
  void enforceMaxSyncedRowsLimit(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadContext replicaLoadContext) {
    int totalNumRecordsInReplica = this.syncedRecordsRowCountQuery.countSyncedRecordRows(recordType);
    int maxNumberOfRecords = replicaLoadContext.isRollingSyncEnabledForRecord(recordType)
        ? syncConfig.getMaxNumberOfRecordsWithBuffer() : syncConfig.getMaxNumberOfRecords();
    if (totalNumRecordsInReplica > maxNumberOfRecords) {
      throw new ExceedsReplicaRowLimitException();
    }
  }

  /**
   * Processes each batch of primary keys separately.
   *
   * If processing a single batch of pks results in an AdsMergeConflictException, we will try and process that batch with smaller
   * sub-batches (using {@code getNewPartitionedBatchList})
   */
  private void processUpdatedPkResultBatchesWithRetry(
      SupportsReadOnlyReplicatedRecordType recordType,
      List<List<Object>> primaryKeyBatches,
      ReplicaLoadContext replicaLoadContext,
      Reservation reservation
  ) {
    for (List<Object> primaryKeysToLoad : primaryKeyBatches) {
      try {
        processUpdatedPkResultBatch(recordType, primaryKeysToLoad, replicaLoadContext, reservation);
      } catch (AdsMergeConflictException adsException) {
        /*
         * If every pk in the batch conflicts, or the batch holds a single pk, the pks are only removed from the
         * primary_keys_requiring_sync table. Otherwise the batch is split into smaller sub-batches, which are
         * processed the same way.
         */

        int numConflictingEntities = getNumConflictingEntities(adsException);
        int batchSize = primaryKeysToLoad.size();
        // A count of -1 (unknown) never matches the batch size, so such a batch is split unless it
        // holds one key. The keys removed here get no shadow write for this run.
        if (batchSize == numConflictingEntities || batchSize == 1) {
          // all pks in this batch are outdated, so just remove these pks from pks table
          SyncTransaction syncTransaction = createSyncTransaction(replicaLoadContext.getUserNameForReplicaWrite(), reservation);

          syncTransaction.removeFromPksRequiringSync(recordType.getUuid(), new HashSet<>(primaryKeysToLoad));
          syncTransaction.commitImmediate();
        } else {
          // Each sub-batch is retried on its own, so a conflict in one sub-batch does not discard
          // the keys in the others.
          List<List<Object>> subBatches = getNewPartitionedBatchList(primaryKeysToLoad, batchSize);
          processUpdatedPkResultBatchesWithRetry(recordType, subBatches, replicaLoadContext, reservation);
        }
      }
    }
  }

  /**
   * Returns the number of conflicting entities, or -1 if it cannot be determined.
   *
   * Entity IDs will be listed in the AdsMergeConflictException
   */
  private int getNumConflictingEntities(AdsMergeConflictException exception) {
    try {
      // Any failure in this lookup gives -1, including a missing "entityIds" parameter or a value
      // of another type.
      return ((ArrayList<String>) exception.getParam("entityIds")).size();
    } catch (Exception ignored) {
      return -1;
    }
  }

  /**
   * Partitions the batch into sub-batches of batchSize / partition factor pks.
   * If the batch is no larger than the partition factor, each sub-batch holds a single pk.
   */
  private List<List<Object>> getNewPartitionedBatchList(List<Object> updatedPrimaryKeysResultBatch, int batchSize) {
    int partitionFactor = syncConfig.getUpdatedRowsBatchPartitionFactor();
    // For example, with a factor of 4, a batch of 1000 is split into sub-batches of 250, and a
    // batch of 3 is split into three single-key batches.
    if (batchSize <= partitionFactor) {
      return com.google.common.collect.Lists.partition(updatedPrimaryKeysResultBatch, 1);
    }

    return com.google.common.collect.Lists.partition(updatedPrimaryKeysResultBatch, batchSize / partitionFactor);
  }
}
