package com.torneno.record.data.recordloaders.ads;

import com.torneno.record.data.recordloaders.RecordTypeDataLoadService;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ads.loader.RecordTypeDataLoader;
import com.torneno.record.data.recordloaders.ads.loader.RecordTypeDataLoaderFactory;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.google.common.annotations.VisibleForTesting;

/**
 * This class contains all of the logic for loading data for a SAIL record type to a replica for
 * syncing.
 */
public class RecordTypeAdsLoadService implements RecordTypeDataLoadService {

  /**
   * Builds a loader for each request from the definition, context and event.
   */
  private final RecordTypeDataLoaderFactory recordTypeDataLoaderFactory;

  public RecordTypeAdsLoadService(RecordTypeDataLoaderFactory recordTypeDataLoaderFactory) {
    this.recordTypeDataLoaderFactory = recordTypeDataLoaderFactory;
  }

  @Override
  public ReplicaLoadResult loadRecordDataToReplica(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ReplicaLoadContext replicaLoadContext,
      ReplicaLoadEvent loadEvent) {

    // The bulk sync result is returned as the loader produced it.
    return recordTypeDataLoaderFactory.get(recordTypeDefinition, replicaLoadContext, loadEvent).performBulkSync();
  }

  /**
   * Same as {@link #loadRecordDataToReplica(SupportsReadOnlyReplicatedRecordType, ReplicaLoadContext, ReplicaLoadEvent)}, but allows for
   * inserting our own set of {@link RecordTypeDataLoader}, mainly for testing purposes
   */
  @VisibleForTesting
  public ReplicaLoadResult loadRecordDataToReplica(
      RecordTypeDataLoader recordTypeDataLoader) {

    // Runs the bulk sync on the given loader directly, without going through the factory.
    return recordTypeDataLoader.performBulkSync();
  }
}
