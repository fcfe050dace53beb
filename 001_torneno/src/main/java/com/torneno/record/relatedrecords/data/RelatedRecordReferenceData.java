/*
 * Holds a target record type, the relationships keyed by UUID and a relationship path. The
 * constructor derives a UUID-to-name map from the relationship map once. Null maps or paths become
 * empty collections, so the three collection getters never return null.
 */
package com.torneno.record.relatedrecords.data;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RelatedRecordReferenceData {

    private final SupportsReadOnlyReplicatedRecordType targetRecordType;
    private final Map<String, ReadOnlyRecordRelationship> relationshipUuidsToRelationship;
    private final Map<String, String> relationshipUuidsToNames;
    private final List<String> relationshipPath;

    public RelatedRecordReferenceData(final SupportsReadOnlyReplicatedRecordType targetRecordType,
                                      final Map<String, ReadOnlyRecordRelationship> relationshipUuidsToRelationship,
                                      final List<String> relationshipPath) {
        this.targetRecordType = targetRecordType;
        this.relationshipPath = relationshipPath;
        // The passed map is kept by reference, so later changes to it show here but not in the
        // names map built below.
        this.relationshipUuidsToRelationship = relationshipUuidsToRelationship == null ? Collections.emptyMap() : relationshipUuidsToRelationship;
        // Example: {"u1" -> relationship named "owner"} yields {"u1" -> "owner"}. A null
        // relationship name makes Collectors.toMap throw NullPointerException.
        this.relationshipUuidsToNames = relationshipUuidsToRelationship == null ? Collections.emptyMap() : relationshipUuidsToRelationship.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        entry -> entry.getKey(),
                        entry -> entry.getValue().getRelationshipName()));
    }

    public SupportsReadOnlyReplicatedRecordType getTargetRecordType() {
        return targetRecordType;
    }

    public Map<String, ReadOnlyRecordRelationship> getRelationshipUuidsToRelationship() {
        return relationshipUuidsToRelationship;
    }

    public Map<String, String> getRelationshipUuidsToNames() {
        return relationshipUuidsToNames;
    }

    public List<String> getRelationshipPath() {
        // A null path is stored as given but reported as an empty list.
        return this.relationshipPath == null ? Collections.emptyList() : this.relationshipPath;
    }

}
