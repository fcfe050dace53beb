/*
 * Service operations on replica metadata: create, delete, publish and read it by record type UUID,
 * check whether a replica is valid, and pick the invalid replicas out of a given list.
 */
package com.torneno.record.service;

import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;

import java.util.List;
import java.util.Set;

public interface ReplicaMetadataService {

  void createReplicaMetadata(Long pendingReplicaAttrId, String recordTypeUuid);

  void deleteReplicaMetadata(String recordTypeUuid);

  void deleteAllNonSystemReplicaMetadata();

  void deleteAllReplicaMetadata();

  void publishReplicaMetadata(ReplicaMetadata updatedReplicaMetadata);

  ReadOnlyReplicaMetadata getReplicaMetadata(String recordTypeUuid);

  List<ReadOnlyReplicaMetadata> getReplicaMetadata(Set<String> recordTypeUuid);

  /**
   * Validity can be checked either from metadata already in hand or from just the record type
   * UUID.
   */
  boolean isReplicaValid(ReadOnlyReplicaMetadata replicaMetadata);

  boolean isReplicaValid(String recordTypeUuid);

  List<ReadOnlyReplicaMetadata> getInvalidReplicasFromAds(List<ReadOnlyReplicaMetadata> existingReplicaList);
}
