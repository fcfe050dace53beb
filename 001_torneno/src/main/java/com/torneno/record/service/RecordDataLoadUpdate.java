/*
 * Bundles a replicated record type definition with the set of ids changed for it, plus optional
 * replica metadata, as one update to load. The id set is fixed at construction, while the
 * definition and metadata can be swapped through setters. Equality and hashing use only the
 * definition's UUID and the id set, so metadata never affects them.
 */
package com.torneno.record.service;

import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class RecordDataLoadUpdate {

    private SupportsReadOnlyReplicatedRecordType recordTypeDef;
    /**
     * Kept by reference, not copied, so later changes by the caller alter equals and hashCode;
     * leave it unchanged while this object sits in a hash set or map.
     */
    private final Set<Object> changedIds;
    private ReadOnlyReplicaMetadata replicaMetadata;

    public RecordDataLoadUpdate(final @Nonnull SupportsReadOnlyReplicatedRecordType recordTypeDef,
                                final @Nonnull Set<Object> changedIds) {
        this(recordTypeDef, changedIds, null);
    }

    /**
     * Package-private; the public constructor delegates here with null metadata, so outside code
     * can attach metadata only afterwards through the setter.
     */
    RecordDataLoadUpdate(final @Nonnull SupportsReadOnlyReplicatedRecordType recordTypeDef,
                                final @Nonnull Set<Object> changedIds,
                                final ReadOnlyReplicaMetadata replicaMetadata) {
        this.recordTypeDef = recordTypeDef;
        this.changedIds = changedIds;
        this.replicaMetadata = replicaMetadata;
    }

    public SupportsReadOnlyReplicatedRecordType getRecordTypeDef() {
        return recordTypeDef;
    }

    public ReadOnlyReplicaMetadata getReplicaMetadata() {
        return replicaMetadata;
    }

    public Set<Object> getChangedIds() {
        return changedIds;
    }

    public void setRecordTypeDef(SupportsReadOnlyReplicatedRecordType recordTypeDef) {
        this.recordTypeDef = recordTypeDef;
    }

    public void setReplicaMetadata(ReadOnlyReplicaMetadata replicaMetadata) {
        this.replicaMetadata = replicaMetadata;
    }

    @Override
    public int hashCode() {
        return Objects.hash(recordTypeDef.getUuid(), changedIds);
    }

    @Override
    public boolean equals(final Object object) {
        if (object instanceof RecordDataLoadUpdate) {
            final RecordDataLoadUpdate that = (RecordDataLoadUpdate) object;
            if (this == object) {
                return true;
            }
            // The same definition object, or two objects with equal UUIDs, count as the same type;
            // replica metadata is not compared.
            return (this.recordTypeDef == that.recordTypeDef ||
                    Objects.equals(this.recordTypeDef.getUuid(), that.recordTypeDef.getUuid()))
                    && Objects.equals(this.changedIds, that.getChangedIds());
        }
        return false;
    }

    @Override
    public String toString() {
        String recordTypeString = this.recordTypeDef == null ? null : this.recordTypeDef.getName();
        List sortedIds = Lists.newArrayList(changedIds);
        // Sorting makes the output independent of set iteration order, e.g. ids {3, 1, 2} print as
        // [1, 2, 3]; the ids must be mutually comparable for the sort to succeed.
        Collections.sort(sortedIds);
        String changedIdsString= sortedIds.toString();
        return "RecordDataLoadUpdate{" +
                "recordTypeDefName=" + recordTypeString +
                ", changedIds=" + changedIdsString +
                '}';
    }
}
