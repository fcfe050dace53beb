package com.torneno.record.sources.schema;

import java.util.Set;

/**
 * Sync tuning values. Only the names ending in Milliseconds state their unit, so check the
 * implementation before assuming units for the other durations.
 */
public interface SyncConfig {
  int getLoadBatchSize();

  int getFallBackBatchSize();

  int getDeleteBatchSize();

  int getMaxNumberOfRecords();

  int getMaxNumberOfRecordsWithBuffer();

  int getSyncReaperInterval();

  int getMaxSyncDuration();

  int getMaxLoadUpdatesVsLoadUpdatesRetryMilliseconds();

  int getSyncedRecordsColumnLimit();

  int getSyncedRecordsCustomFieldLimit();

  Set<String> getRyowHomeBlockList();

  int getUpdatedPrimaryKeysBatchSize();

  int getUpdatedRowsBatchSize();

  int getUpdatedRowsBatchPartitionFactor();

  int getMaxNumRowUpdatesPerTransaction();

  int getMaxNumRowUpdatesWithBatching();

  int getMaxNumConcurrentBulkLoads();

  int getSyncRdbmsConnectionNetworkTimeoutMilliseconds();

  int getDeadlockRetryLimit();

  int getDeadlockRetrySleepDuration();
}
