package com.torneno.record.service.validation;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Validation for if the current SupportsReadOnlyReplicatedRecordType is the source of truth
 * for incremental reads
 */
public interface IncrementalSyncValidator {

    /**
     * Each validator reports one of these groups through getValidationGroup. Adding a constant may
     * need matching handling wherever validators are grouped or filtered.
     */
    enum IncrementalSyncValidationGroup {
        RECORD_TYPE_CONFIGURATION,
        RECORD_SYNC_VALIDITY,
    }

    /**
     * Validate that the current SupportsReadOnlyReplicatedRecordType is the source of truth for incremental reads
     * @param recordType {@link SupportsReadOnlyReplicatedRecordType} rule is applied to
     */
    void validate(SupportsReadOnlyReplicatedRecordType recordType);

    /**
     * Get the validation group that this validator belongs to
     */
    IncrementalSyncValidationGroup getValidationGroup();
}
