/*
 * Holds one record type met during traversal, its relationship configs and a source system key,
 * all fixed when the object is built.
 */
package com.torneno.record.service.mutate;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.google.common.collect.ImmutableList;

class TraversalRecordTypeInfo {

    private final SupportsReadOnlyReplicatedRecordType recordType;
    private final ImmutableList<ReadOnlyRecordRelationship> recordRelationships;
    private final String sourceSystemKey;

    /**
     * The relationship list is kept as passed; since it is an ImmutableList, it cannot be changed
     * through this holder. No argument is checked for null.
     */
    TraversalRecordTypeInfo(SupportsReadOnlyReplicatedRecordType recordType, ImmutableList<ReadOnlyRecordRelationship> recordRelationshipCfgsReadOnly, String sourceSystemKey) {
        this.recordType = recordType;
        this.recordRelationships = recordRelationshipCfgsReadOnly;
        this.sourceSystemKey = sourceSystemKey;
    }

    SupportsReadOnlyReplicatedRecordType getRecordType() {
        return recordType;
    }

    ImmutableList<ReadOnlyRecordRelationship> getRecordRelationships() {
        return recordRelationships;
    }

    String getSourceSystemKey() {
        return sourceSystemKey;
    }
}
