package com.torneno.record.service.validation;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Validation for if the current SupportsReadOnlyReplicatedRecordType is not valid
 * for incremental sync
 */
public interface IncrementalSyncValidationChain {
    /**
     * This method has no result, so callers cannot branch on a return value.
     */
    void validate(SupportsReadOnlyReplicatedRecordType recordType);
}
