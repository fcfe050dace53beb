/*
 * Creates new ReplicaMetadata instances from a Long type value and a record UUID.
 */
package com.torneno.record.service;

import com.torneno.record.domain.ReplicaMetadata;

public interface ReplicaMetadataFactory {

  ReplicaMetadata newReplicaMetadata(Long ldsType, String recordUuid);
}
