package com.torneno.record.replica;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * A constant declared here is implicitly public static final, so every implementation sees the
 * same value.
 */
public interface RecordSyncObserver {

  /**
   * 3,600 seconds is an upper bound on how long a bulk load is waited for.
   */
  int BULK_LOAD_MAX_WAIT_SECS = 60 * 60; // 3,600 seconds = 60 minutes

  /**
   * This method will be called each time an execution of a source query is called as part of
   * loading a replica from a record type. If this is a record type with only a default read view,
   * the source query will always be the specified query (with any dynamic cfg criteria). If there are
   * multiple views for the record type, it may be multiple view queries. The onRecordSync processing must
   * always be safe so the exceptions should be caught and handled.
   * 
   * @param recordType the source record type that has been loaded
   * @param result the result from the loading (see {@link ReplicaLoadResult})
   * @param loadContext extra information from the load
   */
  void onRecordSync(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadResult result, ReplicaLoadContext loadContext);

}
