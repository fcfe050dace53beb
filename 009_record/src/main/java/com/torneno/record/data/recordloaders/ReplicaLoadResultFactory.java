/*
 * Static helpers that build load results for three outcomes: success with row counts and no
 * exception, interruption with the exception and null counts, and cancellation.
 */
package com.torneno.record.data.recordloaders;

import com.torneno.record.datasync.error.RecordDataSyncException;

public final class ReplicaLoadResultFactory {

  private ReplicaLoadResultFactory() {
    // util class, cannot be initialized
  }

  public static ReplicaLoadResult asSuccess(Integer totalSourceRows, Integer rowsSynced) {
    return new ReplicaLoadResult(null, totalSourceRows, rowsSynced);
  }

  public static ReplicaLoadResult asInterrupted(RecordDataSyncException exception) {
    return new ReplicaLoadResult(exception, null, null);
  }

  public static ReplicaLoadResult asCancelled(RecordDataSyncException exception) {
    // Calls the two-argument constructor with true, rather than the three-argument one that
    // asInterrupted uses.
    return new ReplicaLoadResult(exception, true);
  }
}
