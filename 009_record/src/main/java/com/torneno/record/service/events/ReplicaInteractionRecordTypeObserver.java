/*
 * Reacts to record type definition events by keeping replica metadata and replicated rows in step
 * with each type's replica-enabled flag. getRegistrations binds five event types to private
 * handlers. Creating or enabling a type adds metadata, and disabling it unloads the rows and then
 * drops the metadata. A configuration change that needs a fresh build unloads rows only, and a
 * single delete unloads rows before dropping metadata. The bulk delete events touch only metadata,
 * and unload failures from the bulk load service are logged rather than propagated.
 */
package com.torneno.record.service.events;

import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.BulkLoadService;
import com.torneno.record.service.RecordReplicaConfigurationComparator;
import com.torneno.record.service.RecordTypeUpdateInfo;
import com.torneno.record.service.ReplicaMetadataService;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Observer that creates and removes replica metadata based on RecordType events and unloads
 * record rows based on RecordType updates and deletes.
 */
public class ReplicaInteractionRecordTypeObserver implements RecordTypeDefinitionEventObserver {
  private static final Logger LOG = Logger.getLogger(ReplicaInteractionRecordTypeObserver.class);

  private final ReplicaMetadataService replicaMetadataService;
  private final BulkLoadService bulkLoadService;
  private final RecordReplicaConfigurationComparator recordReplicaConfigurationComparator;

  public ReplicaInteractionRecordTypeObserver(
      ReplicaMetadataService replicaMetadataService,
      BulkLoadService bulkLoadService,
      RecordReplicaConfigurationComparator recordReplicaConfigurationComparator) {
    this.replicaMetadataService = replicaMetadataService;
    this.bulkLoadService = bulkLoadService;
    this.recordReplicaConfigurationComparator = recordReplicaConfigurationComparator;
  }

  @Override
  public List<ObserverRegistration<?>> getRegistrations() {
    return Arrays.asList(
        ObserverRegistration.create(RecordTypeDefinitionEventType.CREATE, this::handleCreate),
        ObserverRegistration.create(RecordTypeDefinitionEventType.UPDATE, this::handleUpdate),
        ObserverRegistration.create(
            RecordTypeDefinitionEventType.BEFORE_DELETE, this::handleDelete),
        ObserverRegistration.create(
            RecordTypeDefinitionEventType.BEFORE_DELETE_ALL_NON_SYSTEM,
            this::handleDeleteAllNonSystem),
        ObserverRegistration.create(
            RecordTypeDefinitionEventType.BEFORE_DELETE_ALL, this::handleDeleteAll));
  }

  private void handleCreate(SupportsReadOnlyReplicatedRecordType recordType) {
    if (recordType.getIsReplicaEnabled()) {
      createMetadata(recordType);
    }
  }

  private void handleUpdate(RecordTypeUpdateInfo recordTypes) {
    SupportsReadOnlyReplicatedRecordType existingRecordType = recordTypes.getExistingRecordType();
    SupportsReadOnlyReplicatedRecordType updatedRecordType = recordTypes.getUpdatedRecordType();
    // The branches are checked in order: newly disabled, then newly enabled, then a configuration
    // change. For example, existing true and updated false takes the first branch, while false and
    // false falls through, so the comparator is still consulted.
    boolean existingRecordTypeSynced = existingRecordType.getIsReplicaEnabled();
    boolean updatedRecordTypeSynced = updatedRecordType.getIsReplicaEnabled();
    if (existingRecordTypeSynced && !updatedRecordTypeSynced) {
      // if a record type is no longer synced then clean up all records from the old
      // replica and remove its metadata
      unloadAllRecordRows(existingRecordType, false);
      deleteMetadata(existingRecordType);
    } else if (!existingRecordTypeSynced && updatedRecordTypeSynced) {
      createMetadata(updatedRecordType);
    } else if (recordReplicaConfigurationComparator.requiresFreshReplicaBuild(
        updatedRecordType, existingRecordType)) {
      unloadAllRecordRows(existingRecordType, false);
    }
  }

  private void handleDelete(SupportsReadOnlyReplicatedRecordType recordType) {
    if (recordType.getIsReplicaEnabled()) {
      // Passes true so the bulk load service is told the whole type is being deleted, unlike the
      // update paths, which pass false.
      unloadAllRecordRows(recordType, true);
    }
    // Runs whether or not the replica was enabled, and also after an unload that failed, because
    // unload errors are caught below.
    deleteMetadata(recordType);
  }

  /**
   * Deletes all non-system record replica metadata; the associated tables are not deleted or
   * truncated.
   */
  private void handleDeleteAllNonSystem(Void nothing) {
    replicaMetadataService.deleteAllNonSystemReplicaMetadata();
  }

  /**
   * Deletes all record replica metadata; the associated tables are not deleted or truncated.
   */
  private void handleDeleteAll(Void nothing) {
    replicaMetadataService.deleteAllReplicaMetadata();
  }

  private void createMetadata(SupportsReadOnlyReplicatedRecordType recordType) {
    replicaMetadataService.createReplicaMetadata(
        recordType.getId(), recordType.getUuid());
  }

  private void deleteMetadata(SupportsReadOnlyReplicatedRecordType recordType) {
    replicaMetadataService.deleteReplicaMetadata(recordType.getUuid());
  }

  private void unloadAllRecordRows(
      SupportsReadOnlyReplicatedRecordType recordType, boolean forRecordTypeDeletion) {
    // Catching every exception keeps a failed unload from ending the handler, so handleUpdate and
    // handleDelete still go on to delete metadata.
    try {
      bulkLoadService.unloadAllRecordRows(recordType, forRecordTypeDeletion);
    } catch (Exception ex) {
      LOG.error(
          String.format(
              "Replica unload failed for record type with UUID %s", recordType.getUuid()),
          ex);
    }
  }
}
