/*
 * Runs the registered incremental sync validators for a record type once its source is shown to
 * support incremental sync.
 */
package com.torneno.record.service.validation;

import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Comparator;
import java.util.List;

/**
 * Execute the registered validators in an order based on the {@link IncrementalSyncValidator.IncrementalSyncValidationGroup}.
 */
public class SxbrIncrementalSyncValidationChain implements IncrementalSyncValidationChain {
    private final List<IncrementalSyncValidator> validators;

    public SxbrIncrementalSyncValidationChain(List<IncrementalSyncValidator> validators) {
        this.validators = validators;
    }

    public void validate(SupportsReadOnlyReplicatedRecordType recordType) {
        // Supporting Incremental Sync is a pre-requisite
        if (!recordType.getSourceConfiguration().supportsIncrementalSync()) {
            // The source check comes before any validator, so an unsupported source fails with
            // this generic error even where a validator would also fail.
            throw new GenericDataSyncException(new Exception("Incremental sync not supported for source"));
        }
        // Validators run in the declaration order of their group enum. The stable stream sort
        // keeps list order within one group, and the first validator to throw stops the rest. The
        // injected list itself is not reordered.
        validators.stream()
                .sorted(Comparator.comparing(IncrementalSyncValidator::getValidationGroup))
                .forEach(validator -> validator.validate(recordType));
    }

}
