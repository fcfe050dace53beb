/*
 * Stops an incremental sync when the helper reports that the record type's synced data is not
 * valid. It looks the type up by UUID and throws RecordTypeSyncInvalidException on false. It
 * shares the sync-validity group with the row limit check.
 */
package com.torneno.record.service.validation;

import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.datasync.error.RecordTypeSyncInvalidException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public class RecordTypeSyncValidityChecker implements IncrementalSyncValidator {
    private final SyncedDataValidityHelper syncedDataValidityHelper;

    public RecordTypeSyncValidityChecker(SyncedDataValidityHelper syncedDataValidityHelper) {
        this.syncedDataValidityHelper = syncedDataValidityHelper;
    }

    @Override
    public void validate(SupportsReadOnlyReplicatedRecordType recordType) {
        if (!syncedDataValidityHelper.isValid(recordType.getUuid())) {
            throw new RecordTypeSyncInvalidException();
        }
    }

    @Override
    public IncrementalSyncValidator.IncrementalSyncValidationGroup getValidationGroup() {
        return IncrementalSyncValidator.IncrementalSyncValidationGroup.RECORD_SYNC_VALIDITY;
    }
}
