/*
 * Keeps replica metadata in step with record type definitions by routing each registered event to
 * a handler that forwards to the replica metadata service: metadata is created on CREATE and
 * removed, singly or all at once, on the BEFORE_DELETE events.
 */
package com.torneno.record.service.events;

import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.record.domain.SupportsReplicatedRecordType;
import com.torneno.record.service.ReplicaMetadataService;

import java.util.Arrays;
import java.util.List;

public class ReplicaMetadataObserver implements RecordTypeDefinitionEventObserver {

    private final ReplicaMetadataService replicaMetadataService;

    public ReplicaMetadataObserver(ReplicaMetadataService replicaMetadataService) {
        this.replicaMetadataService = replicaMetadataService;
    }

    @Override
    public List<ObserverRegistration<?>> getRegistrations() {


        // Each handler's parameter must match its event's payload, so the delete-all event carries
        // Void.
        return Arrays.asList(
                ObserverRegistration.create(RecordTypeDefinitionEventType.CREATE, this::handleCreate),
                ObserverRegistration.create(RecordTypeDefinitionEventType.BEFORE_DELETE, this::handleDelete),
                ObserverRegistration.create(RecordTypeDefinitionEventType.BEFORE_DELETE_ALL, this::handleDeleteAll)
        );
    }

    private void handleCreate(SupportsReplicatedRecordType recordType) {
        replicaMetadataService.createReplicaMetadata(recordType);
    }

    private void handleDelete(SupportsReplicatedRecordType recordType) {
        // Deletion is keyed on the definition's id alone.
        replicaMetadataService.deleteReplicaMetadata(recordType.getId());
    }

    /**
     * The Void argument is ignored.
     */
    private void handleDeleteAll(Void nothing) {
        replicaMetadataService.deleteAllReplicaMetadata();
    }
}
