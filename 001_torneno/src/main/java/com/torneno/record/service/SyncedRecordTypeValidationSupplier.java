package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.schema.SyncedRecordTypeSourceValidator;

/**
 * Supplies a configuration comparator chosen per record type and a source validator chosen per
 * record type.
 */
public interface SyncedRecordTypeValidationSupplier {

  RecordReplicaConfigurationComparator getRecordReplicaConfigurationComparator(SupportsReadOnlyReplicatedRecordType replicatedRecordType);

  SyncedRecordTypeSourceValidator getSyncedRecordTypeSourceValidator(SupportsReadOnlyReplicatedRecordType replicatedRecordType);
}
