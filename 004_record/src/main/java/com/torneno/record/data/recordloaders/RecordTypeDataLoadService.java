package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

/**
 * Loads data for a record type into the live source of a {@link SupportsReadOnlyReplicatedRecordType}
 */
public interface RecordTypeDataLoadService {

  /**
   * Loads the data into the live source and sync metadata into the sync metadata source of a {@link SupportsReadOnlyReplicatedRecordType}
   * @param replicaLoadEvent the event that triggers a reload of the record data
   * @return total record rows synced
   */
  ReplicaLoadResult loadRecordDataToReplica(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadContext replicaLoadContext,
      ReplicaLoadEvent replicaLoadEvent);

  /**
   * Unchecked, so callers are not forced to catch it. It carries only a message and chains no
   * cause.
   */
  class UnsupportedTypeException extends RuntimeException {
    public UnsupportedTypeException(String message) {
      super(message);
    }
  }

  /**
   * Unchecked load failure with a message only, so any underlying exception is not attached as a
   * cause.
   */
  class RecordDataLoaderException extends RuntimeException {
    public RecordDataLoaderException(String message) {
      super(message);
    }
  }
}
