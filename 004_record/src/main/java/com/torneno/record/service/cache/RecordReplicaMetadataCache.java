/*
 * Cache of read-only replica metadata, read and removed by record type UUID, with clearing and a
 * size count.
 */
package com.torneno.record.service.cache;

import com.torneno.record.domain.ReadOnlyReplicaMetadata;

public interface RecordReplicaMetadataCache {
  ReadOnlyReplicaMetadata get(String recordTypeUuid);

  void put(ReadOnlyReplicaMetadata replicaMetadata);

  void remove(String recordTypeUuid);

  void clear();

  int size();
}
