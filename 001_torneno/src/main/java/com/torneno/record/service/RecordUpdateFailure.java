/*
 * Pairs one data sync exception with a map from record type UUID to the record ids it affected;
 * both are held by reference in final fields.
 */
package com.torneno.record.service;

import com.torneno.record.datasync.error.RecordDataSyncException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RecordUpdateFailure {
    private final RecordDataSyncException exception;
    private final Map<String, List<Object>> recordTypeUuidToRecordIds;

    public RecordUpdateFailure(
            RecordDataSyncException exception,
            Map<String, List<Object>> recordTypeUuidToRecordIds
    ) {
        this.exception = exception;
        this.recordTypeUuidToRecordIds = recordTypeUuidToRecordIds;
    }

    public RecordDataSyncException getException() {
        return exception;
    }

    public Map<String, List<Object>> getRecordTypeUuidToRecordIds() {
        return recordTypeUuidToRecordIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires an exact class match, so a subclass instance never equals a plain one.
        if (o == null || getClass() != o.getClass())
            return false;
        RecordUpdateFailure that = (RecordUpdateFailure) o;
        // Calls equals directly on both fields, so they must be non-null here, whereas
        // Objects.hash below accepts nulls.
        return exception.equals(that.exception) && recordTypeUuidToRecordIds.equals(that.recordTypeUuidToRecordIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(exception, recordTypeUuidToRecordIds);
    }
}
