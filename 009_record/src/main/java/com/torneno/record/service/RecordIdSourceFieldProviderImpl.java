/*
 * Picks the source field that identifies the records of a replicated record type.
 */
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public class RecordIdSourceFieldProviderImpl implements RecordIdSourceFieldProvider {
    private SyncedUserRecordService syncedUserRecordService;

    public RecordIdSourceFieldProviderImpl(SyncedUserRecordService syncedUserRecordService) {
        this.syncedUserRecordService = syncedUserRecordService;
    }

    public ReadOnlyRecordSourceField getIdSourceField(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        // For a synced user record type, the field whose uuid matches the username field is used,
        // cast to ReadOnlyRecordSourceField. If the type has no such field, or for any other
        // record type, the record id source field is returned.
        return syncedUserRecordService.isSyncedUserRecordType(recordTypeDefinition) ?
                (ReadOnlyRecordSourceField) recordTypeDefinition.getReadOnlyRecordFieldByUuid(syncedUserRecordService.getUsernameFieldUuid())
                        .orElseGet(recordTypeDefinition::getRecordIdSourceField) :
                recordTypeDefinition.getRecordIdSourceField();
    }
}
