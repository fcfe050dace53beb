/*
 * Describes the outcome of committing a replica transaction: the inherited exception, a Type
 * telling whether the commit succeeded or should be retried after a bulk-load phase change or a
 * conflict, and the record types found invalid and permanently invalid. The static factories build
 * success and phase-change results with empty immutable sets, while conflict results and any
 * non-empty invalid sets go through the public constructor.
 */
package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ReplicaCommitResultAds extends ReplicaCommitResultBase {
    public enum Type {
        SUCCESS,
        RETRY_BULK_LOAD_PHASE_CHANGE,
        RETRY_CONFLICT
    }

    private Type type;
    private Set<SupportsReadOnlyReplicatedRecordType> invalidRecordTypeDefs;
    private final Set<SupportsReadOnlyReplicatedRecordType> permanentlyInvalidRecordTypeDefs;

    public ReplicaCommitResultAds(final Exception exception, final Type type, final Set<SupportsReadOnlyReplicatedRecordType> invalidRecordTypeDefs,
                                  final Set<SupportsReadOnlyReplicatedRecordType> permanentlyInvalidRecordTypeDefs) {
        super(exception);
        this.type = type;
        this.invalidRecordTypeDefs = invalidRecordTypeDefs;
        this.permanentlyInvalidRecordTypeDefs = permanentlyInvalidRecordTypeDefs;
    }

    public static ReplicaCommitResultAds asBulkLoadPhaseChange(final Exception e) {
        return new ReplicaCommitResultAds(e, Type.RETRY_BULK_LOAD_PHASE_CHANGE, ImmutableSet.of(), ImmutableSet.of());
    }
    /**
     * A null exception makes the inherited wasSuccessful return true.
     */
    public static ReplicaCommitResultAds asSuccess() { return new ReplicaCommitResultAds(null, Type.SUCCESS, ImmutableSet.of(), ImmutableSet.of()); }
    public boolean isBulkLoadPhaseChange() { return type == Type.RETRY_BULK_LOAD_PHASE_CHANGE; }
    /**
     * Both retry types count as retryable; only SUCCESS does not, whatever the exception field
     * holds.
     */
    public boolean isRetryable() { return type != Type.SUCCESS; }

    public Set<SupportsReadOnlyReplicatedRecordType> getInvalidRecordTypeDefs() {
        return invalidRecordTypeDefs;
    }

    public Set<SupportsReadOnlyReplicatedRecordType> getPermanentlyInvalidRecordTypeDefs() {
        return permanentlyInvalidRecordTypeDefs;
    }
}
