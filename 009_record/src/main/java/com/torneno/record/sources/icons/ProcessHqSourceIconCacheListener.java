/*
 * Keeps the source icon cache consistent with record type definitions by evicting entries when a
 * record type is updated or deleted. It clears the whole cache when all non-system record types
 * are deleted. Entries are evicted by record source UUID, the same key the icon provider uses when
 * caching icons.
 */
package com.torneno.record.sources.icons;

import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.RecordTypeUpdateInfo;
import com.torneno.record.service.events.RecordTypeDefinitionEventObserver;
import com.torneno.record.service.events.RecordTypeDefinitionEventType;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.util.Arrays;
import java.util.List;

public class ProcessHqSourceIconCacheListener implements RecordTypeDefinitionEventObserver {
    private final ProcessHqSourceIconCache processHqSourceIconCache;

    public ProcessHqSourceIconCacheListener(ProcessHqSourceIconCache processHqSourceIconCache) {
        this.processHqSourceIconCache = processHqSourceIconCache;
    }

    public List<ObserverRegistration<?>> getRegistrations() {
        // Registers one handler per event type. BEFORE_DELETE and BEFORE_DELETE_ALL_NON_SYSTEM
        // fire before removal, so the record type and its source configuration are still readable.
        return Arrays.asList(
                ObserverRegistration.create(RecordTypeDefinitionEventType.UPDATE, this::handleUpdate),
                ObserverRegistration.create(RecordTypeDefinitionEventType.BEFORE_DELETE, this::handleDelete),
                ObserverRegistration.create(RecordTypeDefinitionEventType.BEFORE_DELETE_ALL_NON_SYSTEM, this::handleDeleteAllNonSystem)
        );
    }

    private void handleUpdate(RecordTypeUpdateInfo recordTypeUpdateInfo) {
        // The source is read from the existing record type, so the UUID of the source it had
        // before the update is the one evicted.
        ReadOnlyRecordSource recordSource = recordTypeUpdateInfo.getExistingRecordType().getSourceConfiguration();
        // Record types with no source configuration have nothing cached under a source UUID, so
        // they are skipped.
        if (recordSource != null) {
            String recordSourceUuid = recordSource.getUuid();
            processHqSourceIconCache.remove(recordSourceUuid);
        }
    }

    private void handleDelete(SupportsReadOnlyReplicatedRecordType supportsReadOnlyReplicatedRecordType) {
        ReadOnlyRecordSource recordSource = supportsReadOnlyReplicatedRecordType.getSourceConfiguration();
        if (recordSource != null) {
            String recordSourceUuid = recordSource.getUuid();
            processHqSourceIconCache.remove(recordSourceUuid);
        }
    }

    private void handleDeleteAllNonSystem(Void unused) {
        // One event covers many record types, so the whole cache is cleared rather than removing
        // keys one by one.
        processHqSourceIconCache.clear();
    }
}
