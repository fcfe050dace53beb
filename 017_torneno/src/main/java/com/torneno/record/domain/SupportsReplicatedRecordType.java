/*
 * Extends the read-only replicated record type with a list of its record source fields and replica
 * metadata that can be read and replaced.
 */
package com.torneno.record.domain;

import com.torneno.record.sources.RecordSourceField;

import java.util.List;

/**
 * A record type whose data is synced into a replica, with that replica's metadata.
 */
public interface SupportsReplicatedRecordType extends SupportsReadOnlyReplicatedRecordType {
  List<RecordSourceField> getRecordFields();

  ReplicaMetadata getReplicaMetadata();

  void setReplicaMetadata(ReplicaMetadata replicaMetadata);
}
