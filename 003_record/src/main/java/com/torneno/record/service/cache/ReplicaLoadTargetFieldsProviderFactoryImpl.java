/*
 * Builds the providers that pick which fields a replica load targets, creating a new provider
 * object on each call instead of reusing one. The persisted-field provider can come from a record
 * type, through its source configuration, or straight from a read-only source. The id-and-join
 * provider also gets the sync filter service held since construction.
 */
package com.torneno.record.service.cache;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.IdAndJoinFieldProvider;
import com.torneno.record.service.PersistedToAdsFieldProvider;
import com.torneno.record.service.RelatedRecordSyncFilterService;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.sources.ReadOnlyRecordSource;

/**
 * Factory for retrieving an implementation of {@link ReplicaLoadTargetFieldsProvider}
 */
public class ReplicaLoadTargetFieldsProviderFactoryImpl implements ReplicaLoadTargetFieldsProviderFactory {
    private final RelatedRecordSyncFilterService recordSyncFilterService;

    public ReplicaLoadTargetFieldsProviderFactoryImpl(RelatedRecordSyncFilterService recordSyncFilterService) {
        this.recordSyncFilterService = recordSyncFilterService;
    }

    @Override
    public ReplicaLoadTargetFieldsProvider getPersistedToAdsFieldProvider(SupportsReadOnlyReplicatedRecordType recordType) {
        return new PersistedToAdsFieldProvider(recordType.getSourceConfiguration());
    }

    /**
     * Not part of the factory interface, so callers need a reference to this class to reach it; it
     * skips the record type and passes the source through as is.
     */
    public ReplicaLoadTargetFieldsProvider getPersistedToAdsFieldProvider(ReadOnlyRecordSource readOnlyRecordSource) {
        return new PersistedToAdsFieldProvider(readOnlyRecordSource);
    }

    @Override
    public ReplicaLoadTargetFieldsProvider getIdAndJoinFieldProvider(SupportsReadOnlyReplicatedRecordType recordType) {
        return new IdAndJoinFieldProvider(recordType, recordSyncFilterService);
    }
}
