package com.torneno.record.service;

import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.type.cdt.value.RelatedRecordSyncFilter;

import java.util.List;

/**
 * Both methods check the source's visibility and sync status for the calling user. Failure is
 * signalled by an IllegalStateException, not by a return value.
 */
public interface RelatedRecordSyncFilterService {
    /**
     * Validates if the respective source is visible to the calling user and the respective source's sync status for the calling user.
     * @throws IllegalStateException Source is not visible to the calling user or source is not properly synced
     */
    void validateRelatedRecordTypeSyncStatus(ReadOnlyRecordSource recordSource);

    /**
     * Returns the list of related record *source* sync configurations, after validating source sync status and
     * applying any fallback logic.
     */
    List<RelatedRecordSyncFilter> getValidatedRelatedRecordSyncConfigs(ReadOnlyRecordSource recordSource);

}
