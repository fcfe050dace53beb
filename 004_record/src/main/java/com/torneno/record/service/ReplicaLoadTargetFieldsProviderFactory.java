package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSource;

/**
 * Factory for {@link ReplicaLoadTargetFieldsProvider} implementations.
 */
public interface ReplicaLoadTargetFieldsProviderFactory {
    /**
     * Get an {@link ReplicaLoadTargetFieldsProvider} providing the fields for the table containing "persisted data"
     * for the {@link com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType}.
     */
    ReplicaLoadTargetFieldsProvider getPersistedToAdsFieldProvider(SupportsReadOnlyReplicatedRecordType recordType);

    /**
     * Get an {@link ReplicaLoadTargetFieldsProvider} providing the fields for the table containing "persisted data"
     * for the {@link ReadOnlyRecordSource}.
     */
    ReplicaLoadTargetFieldsProvider getPersistedToAdsFieldProvider(ReadOnlyRecordSource recordSource);

    /**
     * Get an {@link ReplicaLoadTargetFieldsProvider} providing only the id and join fields for the
     * {@link com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType}
     */
    ReplicaLoadTargetFieldsProvider getIdAndJoinFieldProvider(SupportsReadOnlyReplicatedRecordType recordType);
}
