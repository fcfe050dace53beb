package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

/**
 * Loads record data from a source into replicas and promotes a finished replica to live.
 */
public interface RecordTypeDataLoader {

  /**
   * Promote replica to be live.
   *
   * @param pendingReplicaMetadata Metadata for the replica that was just created.
   * @param oldActiveReplica       Metadata for the replica that should be deleted (may be null)
   */
  void activateReplicaInAds(ReplicaMetadata pendingReplicaMetadata, ReadOnlyReplicaMetadata oldActiveReplica,
      SupportsReadOnlyReplicatedRecordType sor, Long setVersionTime);

  /**
   * Load data for a specific record type from the source system (including relationships and security).
   *
   * @param sor                     SOR record type that should be synchronized
   * @param adsReplicaMetadata      Active Appian replica metadata (not yet loaded)
   * @param replicaLoadContext      Replica loading context object (not yet updated)
   * @param replicaLoadEvent        Event loader uses to submit progress
   * @return {@link ReplicaLoadResult} Return updated replica load context object
   */
  ReplicaLoadResult loadRecordDataToReplica(SupportsReadOnlyReplicatedRecordType sor,
      ReadOnlyReplicaMetadata adsReplicaMetadata, ReplicaLoadContext replicaLoadContext,
      ReplicaLoadEvent replicaLoadEvent);

  void createRelationshipJoinIndices(SupportsReadOnlyReplicatedRecordType recordType);

  /*
   * Common exception for all types of record replication failures.
   */
  class RecordDataLoaderException extends RuntimeException {

    /**
     * Unchecked exception, so loader methods can throw it without declaring it and callers need
     * not catch it.
     */
    public RecordDataLoaderException(String message) {
      super(message);
    }

    /**
     * Keeps the underlying cause so the original stack trace is preserved.
     */
    public RecordDataLoaderException(String message, Throwable t) {
      super(message, t);
    }
  }

  /*
   * Exception for unsupported types.
   */
  class UnsupportedTypeException extends RuntimeException {

    /**
     * Not a subclass of RecordDataLoaderException, so a handler for that exception will not catch
     * this one.
     */
    public UnsupportedTypeException(String message) {
      super(message);
    }
  }
}
