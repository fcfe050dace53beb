/*
 * Builds new, unsaved RecordReplicaMetadata objects from an id and a record type uuid.
 */
package com.torneno.record.service;

import com.torneno.record.domain.RecordReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;

public class ReplicaMetadataFactoryImpl implements ReplicaMetadataFactory {

    @Override
    public ReplicaMetadata newReplicaMetadata(Long id, String recordTypeUuid) {
        return new RecordReplicaMetadata(id, recordTypeUuid);
    }
}
