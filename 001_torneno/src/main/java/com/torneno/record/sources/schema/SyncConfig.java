package com.torneno.record.sources.schema;

import java.util.Set;

/**
 * Sync tuning values. Only the names ending in Milliseconds state their unit, so check the
 * implementation before assuming units for the other durations.
 */
public interface SyncConfig {
  int getLoadBatchSize();

  int getFallBackBatchSize();

  /** The older attribute replica's delete batch; no own setting, so it follows the load batch size. */
  default int getDeleteBatchSize() {
    return getLoadBatchSize();
  }

  int getMaxNumberOfRecords();

  int getMaxNumberOfRecordsWithBuffer();

  int getMaxNumberOfRecordsForRelatedRecordSyncFilter();

  int getMaxNumberOfRecordsPerIncrementalSync();

  int getSyncReaperInterval();

  int getMaxSyncDuration();

  /** Minutes to wait for room in the write queue. */
  int getMaxWaitForWriteQueue();

  int getAdsSyncLockRetryMaxDurationMilliseconds();

  int getRecordTypeInvalidationRetryMaxDurationMilliseconds();

  /** The older name of the concurrent-update retry limit, now the sync lock retry limit. */
  default int getMaxLoadUpdatesVsLoadUpdatesRetryMilliseconds() {
    return getAdsSyncLockRetryMaxDurationMilliseconds();
  }

  int getSyncedRecordsColumnLimit();

  int getSyncedRecordsCustomFieldLimit();

  Set<String> getRyowHomeBlockList();

  int getSyncedPrimaryKeysBatchSize();

  /** The older name of getSyncedPrimaryKeysBatchSize (same setting). */
  default int getUpdatedPrimaryKeysBatchSize() {
    return getSyncedPrimaryKeysBatchSize();
  }

  int getUpdatedRowsBatchSize();

  int getUpdatedRowsBatchPartitionFactor();

  int getMaxNumRowUpdatesPerTransaction();

  int getMaxNumRowUpdatesWithBatching();

  int getMaxNumConcurrentBulkLoads();

  int getSyncRdbmsConnectionNetworkTimeoutMilliseconds();

  int getRdbmsQueryTimeoutSeconds();

  int getDeadlockRetryLimit();

  int getDeadlockRetrySleepDuration();
}
