/*
 * Keeps sync bookkeeping in step with record type definition changes. It registers handlers for
 * create, update and before-delete events and, for record types with replicas enabled, creates or
 * removes sync statistics, sync-lock rows and live table data. The bulk delete events only clear
 * statistics. Failures while removing sync-lock rows or live tables are logged instead of thrown,
 * while the statistics calls are not guarded.
 */
package com.torneno.record.service.events;

import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.record.data.recordloaders.SyncLockHelper;
import com.torneno.record.data.recordloaders.SyncedRecordTypeLifecycleHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.service.RecordReplicaConfigurationComparator;
import com.torneno.record.service.RecordTypeUpdateInfo;
import com.torneno.record.service.SyncStatsService;

import java.util.Arrays;
import java.util.List;

/**
 * Handles lifecycle management of live synchronized tables
 */
public class SyncedDataLifecycleRecordTypeObserver implements RecordTypeDefinitionEventObserver {
    private static final LoggerProvider LOG = LoggerProvider.get(SyncedDataLifecycleRecordTypeObserver.class);
    private final SyncLockHelper syncLockHelper;
    private final SyncedRecordTypeLifecycleHelper recordTypeLifecycleHelper;
    private final RecordReplicaConfigurationComparator recordReplicaConfigurationComparator;
    private final SyncStatsService syncStatsService;

    public SyncedDataLifecycleRecordTypeObserver(SyncLockHelper syncLockHelper,
        SyncedRecordTypeLifecycleHelper recordTypeLifecycleHelper,
        RecordReplicaConfigurationComparator recordReplicaConfigurationComparator,
        SyncStatsService syncStatsService) {
        this.syncLockHelper = syncLockHelper;
        this.recordTypeLifecycleHelper = recordTypeLifecycleHelper;
        this.recordReplicaConfigurationComparator = recordReplicaConfigurationComparator;
        this.syncStatsService = syncStatsService;
    }

    @Override
    public List<ObserverRegistration<?>> getRegistrations() {
        // No AFTER_DELETE or AFTER_DELETE_ALL handlers are registered, so cleanup runs only on the
        // BEFORE events.
        return Arrays.asList(
            ObserverRegistration.create(RecordTypeDefinitionEventType.CREATE, this::handleCreate),
            ObserverRegistration.create(RecordTypeDefinitionEventType.UPDATE, this::handleUpdate),
            ObserverRegistration.create(RecordTypeDefinitionEventType.BEFORE_DELETE, this::handleDelete),
            ObserverRegistration.create(RecordTypeDefinitionEventType.BEFORE_DELETE_ALL, this::handleDeleteAll),
            ObserverRegistration.create(RecordTypeDefinitionEventType.BEFORE_DELETE_ALL_NON_SYSTEM, this::handleDeleteAllNonSystem)
        );
    }

    private void handleCreate(SupportsReadOnlyReplicatedRecordType recordType) {
        // Non-synced record types get no statistics and no sync-lock row. Statistics are created
        // first, so if that call throws, no lock row is inserted.
        if(recordType.getIsReplicaEnabled()) {
            createSyncStats(recordType);
            syncLockHelper.insertRowForRecordType(recordType.getUuid());
        }
    }

    private void handleUpdate(RecordTypeUpdateInfo recordTypes) {
        SupportsReadOnlyReplicatedRecordType existingRecordType = recordTypes.getExistingRecordType();
        SupportsReadOnlyReplicatedRecordType updatedRecordType = recordTypes.getUpdatedRecordType();
        boolean existingRecordTypeSynced = existingRecordType.getIsReplicaEnabled();
        boolean updatedRecordTypeSynced = updatedRecordType.getIsReplicaEnabled();
        // Four cases by replica flag before and after: on to off removes everything, off to on
        // sets up statistics and the lock row, and when the flag is unchanged (both on or both
        // off) the comparator, given the updated type first, decides whether live data must be
        // dropped.
        if (existingRecordTypeSynced && !updatedRecordTypeSynced) {

            // Enabled -> Disabled: delete from sync-lock tables and drop underlying live table data
            deleteSyncStats(existingRecordType);
            // Passing true also removes the sync-lock row, since the type is no longer synced.
            deleteSyncData(existingRecordType, true);
        } else if (!existingRecordTypeSynced && updatedRecordTypeSynced) {

            // Disabled -> Enabled: create sync lock table entry
            createSyncStats(updatedRecordType);
            syncLockHelper.insertRowForRecordType(updatedRecordType.getUuid());
        } else if(recordReplicaConfigurationComparator.requiresFreshReplicaBuild(updatedRecordType, existingRecordType)) {

            // Deletes underlying live table data. (Sync-lock entry is kept).
            deleteSyncData(existingRecordType, false);
        }
    }

    private void handleDelete(SupportsReadOnlyReplicatedRecordType recordType) {
        // Only synced types have statistics, lock rows and live tables to remove.
        if (recordType.getIsReplicaEnabled()) {
            deleteSyncStats(recordType);
            deleteSyncData(recordType, true);
        }
    }

    /**
     * Clears all sync statistics only; sync-lock rows and live tables are not touched here.
     */
    private void handleDeleteAll(Void nothing) {
        syncStatsService.deleteAll();
    }

    private void handleDeleteAllNonSystem(Void nothing) {
        syncStatsService.deleteAllNonSystem();
    }

    private void deleteSyncData(SupportsReadOnlyReplicatedRecordType recordType, boolean deleteFromSyncLock)  {
        String uuid = recordType.getUuid();
        try {
            // If deleting the lock row throws, the live table drop is skipped, since both calls
            // share one try block.
            if(deleteFromSyncLock) {
                this.syncLockHelper.deleteRecordTypeRow(uuid);
            }
            this.recordTypeLifecycleHelper.dropLiveTable(uuid);
        } catch(Exception ex) {
            // Failures are logged with the UUID and swallowed, so the triggering event still
            // completes; the message comes from an enum of allowed non-sensitive strings.
            LOG.nonSensitive().error(
                ex,
                SyncedDataLifecycleRecordTypeObserverLoggingString.FAILURE_TO_CLEANUP,
                uuid
            );
        }
    }

    private void createSyncStats(SupportsReadOnlyReplicatedRecordType recordType) {
        syncStatsService.createSyncStats(recordType);
    }

    private void deleteSyncStats(SupportsReadOnlyReplicatedRecordType recordType) {
        syncStatsService.deleteSyncStats(recordType.getUuid());
    }
}
