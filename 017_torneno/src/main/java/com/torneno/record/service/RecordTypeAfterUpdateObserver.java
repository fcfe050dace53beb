/*
 * Callback with a single abstract method, so a lambda can implement it.
 */
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReplicatedRecordType;

/**
 * Told after a record type was updated, with its versions before and after the update.
 */
public interface RecordTypeAfterUpdateObserver {
  void updated(SupportsReplicatedRecordType beforeUpdateRecordType, SupportsReplicatedRecordType afterUpdateRecordType,
      boolean isMigration);
}
