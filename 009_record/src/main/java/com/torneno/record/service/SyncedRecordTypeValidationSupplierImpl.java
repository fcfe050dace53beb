package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.schema.SyncedRecordTypeSourceValidator;

import java.util.List;

/**
 * An implementation of {@link SyncedRecordTypeValidationSupplier} to provide a configuration
 * comparator and schema validator for comparing two synced record types or validating that
 * source schema definitions are valid for configuring sync.
 */
public class SyncedRecordTypeValidationSupplierImpl implements SyncedRecordTypeValidationSupplier {

    private final RecordReplicaConfigurationComparator defaultConfigurationComparator;
    private final List<SyncedRecordTypeSourceValidator> sourceValidators;
    private final SyncedRecordTypeSourceValidator defaultRecordTypeSourceValidator;

    /**
     * The validator list is held as passed in and is searched on every call, so its order must be
     * the intended precedence.
     */
    public SyncedRecordTypeValidationSupplierImpl(
        RecordReplicaConfigurationComparator defaultConfigurationComparator,
        List<SyncedRecordTypeSourceValidator> syncedRecordTypeSourceValidators,
        SyncedRecordTypeSourceValidator defaultRecordTypeSourceValidator) {
        this.defaultConfigurationComparator = defaultConfigurationComparator;
        this.sourceValidators = syncedRecordTypeSourceValidators;
        this.defaultRecordTypeSourceValidator = defaultRecordTypeSourceValidator;
    }

    /**
     * Returns an instance of {@link RecordReplicaConfigurationComparator} to determine whether two synced
     * record types contain synced schema changes or not.
     *
     * @param readOnlyReplicatedRecordType record type to be used to look up the {@link RecordReplicaConfigurationComparator}.
     * @return A configuration comparator for a synced record type.
     */
    public RecordReplicaConfigurationComparator getRecordReplicaConfigurationComparator(
        SupportsReadOnlyReplicatedRecordType readOnlyReplicatedRecordType) {
        // The record type argument is not consulted, so every record type gets the same
        // comparator.
        return defaultConfigurationComparator;
    }

    /**
     * Similar to {@link #getRecordReplicaConfigurationComparator} but for looking up resources to validate
     * source schema for a record type prior to configuring sync.
     *
     * @param readOnlyReplicatedRecordType record type to be used to look up the {@link SyncedRecordTypeSourceValidator}.
     * @return A schema validator for a synced record type.
     */
    @Override
    public SyncedRecordTypeSourceValidator getSyncedRecordTypeSourceValidator(
        SupportsReadOnlyReplicatedRecordType readOnlyReplicatedRecordType) {
        // Validators are tried in list order and the first whose canSupport accepts the record
        // type wins, so list order decides precedence when several match. With an empty list or no
        // match, the default validator is returned.
        return sourceValidators
            .stream()
            .filter(validator -> validator.canSupport(readOnlyReplicatedRecordType))
            .findFirst()
            .orElse(defaultRecordTypeSourceValidator);
    }

}
