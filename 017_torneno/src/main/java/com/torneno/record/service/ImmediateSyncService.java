/*
 * Three ways to sync a list of updates; each takes the shared ReplicaLoadContext and returns one
 * RecordUpdateServiceResult for the whole list.
 */
package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import java.util.List;

/**
 * Syncs the rows that a write changed into the synced data right away.
 */
public interface ImmediateSyncService {
  /** Syncs the updates, batching them into one commit when that is possible. */
  RecordUpdateServiceResult loadUpdates(List<RecordDataLoadUpdate> updates, ReplicaLoadContext context);

  RecordUpdateServiceResult loadUpdatesWithBatches(List<RecordDataLoadUpdate> updates, ReplicaLoadContext context);

  RecordUpdateServiceResult loadUpdatesWithoutBatches(List<RecordDataLoadUpdate> updates, ReplicaLoadContext context);
}
