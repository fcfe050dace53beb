package com.torneno.record.data.recordloaders.ads.loader;

import com.torneno.record.data.recordloaders.ReplicaLoadResult;

/**
 * Loads a record type with data from its corresponding source
 */
public interface RecordTypeDataLoader {

  /**
   * Both modes return ReplicaLoadResult, so callers handle bulk and incremental outcomes the same
   * way.
   */
  ReplicaLoadResult performBulkSync();

  ReplicaLoadResult performIncrementalSync();
}
