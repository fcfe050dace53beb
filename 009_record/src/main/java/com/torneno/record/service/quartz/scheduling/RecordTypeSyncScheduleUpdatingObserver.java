/*
 * Keeps each record type's full and incremental sync schedules in step with its definition by
 * handling create, update and before-delete events. A create is handled as an update with no
 * previous version. When replication is disabled, or the type is being deleted, both schedules are
 * removed. When replication is enabled, the full schedule is always updated. The incremental
 * schedule is then removed if the source lacks incremental support, or updated only when its
 * refresh schedule changed. Every ScheduleManagerException is rethrown as a RuntimeException that
 * names the record type UUID.
 */
package com.torneno.record.service.quartz.scheduling;

import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.RecordTypeUpdateInfo;
import com.torneno.record.service.ScheduleManager;
import com.torneno.record.service.ScheduleManagerException;
import com.torneno.record.service.events.RecordTypeDefinitionEventObserver;
import com.torneno.record.service.events.RecordTypeDefinitionEventType;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schedule.ReadOnlyRecordSourceRefreshSchedule;

import java.util.List;

public class RecordTypeSyncScheduleUpdatingObserver implements RecordTypeDefinitionEventObserver {

    public static final String FULL_SYNC_LOGGING_SPECIFIER = "full";
    public static final String INCREMENTAL_SYNC_LOGGING_SPECIFIER = "incremental";

    private final ScheduleManager scheduleManager;

    public RecordTypeSyncScheduleUpdatingObserver(ScheduleManager scheduleManager) {
        this.scheduleManager = scheduleManager;
    }

    @Override
    public List<ObserverRegistration<?>> getRegistrations() {
        return List.of(
                ObserverRegistration.create(RecordTypeDefinitionEventType.CREATE, this::handleCreate),
                ObserverRegistration.create(RecordTypeDefinitionEventType.UPDATE, this::handleUpdate),
                ObserverRegistration.create(RecordTypeDefinitionEventType.BEFORE_DELETE, this::handleDelete)
        );
    }

    /**
     * Passing null as the existing type makes shouldUpdateIncrementalSchedule treat any non-null
     * incremental schedule as a change, so a new type gets an incremental job whenever its source
     * defines one.
     */
    private void handleCreate(SupportsReadOnlyReplicatedRecordType recordType) {
        handleUpdate(recordType, null);
    }

    private void handleUpdate(RecordTypeUpdateInfo recordTypes) {
        handleUpdate(recordTypes.getUpdatedRecordType(), recordTypes.getExistingRecordType());
    }

    private void handleUpdate(SupportsReadOnlyReplicatedRecordType updatedRecordType, SupportsReadOnlyReplicatedRecordType existingRecordType) {
        if (!updatedRecordType.getIsReplicaEnabled()) {
            deleteBothScheduledJobs(updatedRecordType);
        } else {
            // The full schedule is updated on every enabled create or update without comparing
            // against the old definition, unlike the incremental one below.
            updateFullScheduledJob(updatedRecordType);
            if (!updatedRecordType.getSourceConfiguration().supportsIncrementalSync()) {
                // This removes any leftover incremental job when the source no longer supports
                // incremental sync, even though replication stays enabled.
                deleteIncrementalSyncScheduleIfPresent(updatedRecordType);
            } else if (shouldUpdateIncrementalSchedule(updatedRecordType, existingRecordType)) {
                updateIncrementalScheduledJob(updatedRecordType);
            }
        }
    }

    private void handleDelete(SupportsReadOnlyReplicatedRecordType recordType) {
        deleteBothScheduledJobs(recordType);
    }

    private static boolean shouldUpdateIncrementalSchedule(
            SupportsReadOnlyReplicatedRecordType updatedRecordType,
            SupportsReadOnlyReplicatedRecordType existingRecordType
    ) {
        // Examples: existing null and updated S gives true; existing S and updated an equal S
        // gives false; existing S and updated null gives true, because equals(null) is false; both
        // null gives false.
        ReadOnlyRecordSourceRefreshSchedule existingSchedule = getIncrementalRefreshSchedule(existingRecordType);
        ReadOnlyRecordSourceRefreshSchedule updatedSchedule = getIncrementalRefreshSchedule(updatedRecordType);
        return (existingSchedule == null && updatedSchedule != null) || (existingSchedule != null && !existingSchedule.equals(updatedSchedule));
    }

    private static ReadOnlyRecordSourceRefreshSchedule getIncrementalRefreshSchedule(SupportsReadOnlyReplicatedRecordType recordType) {
        // Returns null when either the record type or its source configuration is null, which is
        // always the case for the existing type on create.
        ReadOnlyRecordSource source = recordType != null ? recordType.getSourceConfiguration() : null;
        return source != null ? source.getIncrementalRefreshSchedule() : null;
    }

    private void updateFullScheduledJob(SupportsReadOnlyReplicatedRecordType recordType) {
        try {
            scheduleManager.updateRecurringFullSyncJob(recordType);
        } catch (ScheduleManagerException e) {
            // The checked ScheduleManagerException is wrapped so it can leave the observer
            // callback, whose method references declare no checked exceptions.
            throw new RuntimeException(String.format("Could not update scheduled full sync job for record type UUID %s", recordType.getUuid()), e);
        }
    }

    private void updateIncrementalScheduledJob(SupportsReadOnlyReplicatedRecordType recordType) {
        try {
            scheduleManager.updateRecurringIncrementalSyncJob(recordType);
        } catch (ScheduleManagerException e) {
            throw new RuntimeException(String.format("Could not update scheduled incremental sync job for record type UUID %s", recordType.getUuid()), e);
        }
    }

    private void deleteBothScheduledJobs(SupportsReadOnlyReplicatedRecordType recordType) {
        // The full schedule is deleted first; if that throws, the exception propagates and the
        // incremental deletion is never attempted.
        deleteFullSyncScheduleIfPresent(recordType);
        deleteIncrementalSyncScheduleIfPresent(recordType);
    }

    private void deleteFullSyncScheduleIfPresent(SupportsReadOnlyReplicatedRecordType recordType) {
        deleteSyncScheduleIfPresent(
                recordType,
                () -> scheduleManager.doesFullSyncScheduleExist(recordType),
                () -> scheduleManager.deleteFullSyncJob(recordType),
                FULL_SYNC_LOGGING_SPECIFIER
        );
    }

    private void deleteIncrementalSyncScheduleIfPresent(SupportsReadOnlyReplicatedRecordType recordType) {
        deleteSyncScheduleIfPresent(
                recordType,
                () -> scheduleManager.doesIncrementalSyncScheduleExist(recordType),
                () -> scheduleManager.deleteIncrementalSyncJob(recordType),
                INCREMENTAL_SYNC_LOGGING_SPECIFIER
        );
    }

    /*
     * @param doesSyncExistsDelegate Lambda should evaluate to TRUE if the schedule already exists.
     * @param deleteSyncScheduleAction Lambda should delete the schedule.
     */
    private void deleteSyncScheduleIfPresent(
            SupportsReadOnlyReplicatedRecordType recordType,
            DoesSyncScheduleExistPredicate doesSyncExistsDelegate,
            DeleteSyncScheduleAction deleteSyncScheduleAction,
            String loggingSpecifier
    ) {
        try {
            // Checking for existence first makes deletion a no-op for a schedule that was never
            // created, such as the incremental one on a source without incremental support.
            if (doesSyncExistsDelegate.apply()) {
                deleteSyncScheduleAction.apply();
            }
        } catch (ScheduleManagerException e) {
            // An exception from either the existence check or the delete is reported with the
            // "full" or "incremental" specifier so the message says which job failed.
            throw new RuntimeException(
                    String.format("Could not delete scheduled %s sync job for record type UUID %s", loggingSpecifier, recordType.getUuid()),
                    e
            );
        }
    }

    /**
     * Declared here because these lambdas must throw the checked ScheduleManagerException, which
     * the java.util.function interfaces do not allow.
     */
    @FunctionalInterface
    interface DoesSyncScheduleExistPredicate {
        boolean apply() throws ScheduleManagerException;
    }

    @FunctionalInterface
    interface DeleteSyncScheduleAction {
        void apply() throws ScheduleManagerException;
    }
}
