/*
 * Checks whether two relationship lists are equivalent using each relationship's functionalEquals,
 * ignoring order. After the reference, null and size checks, the lists are equivalent when every
 * entry of the second list matches some entry of the first.
 */
package com.torneno.record.service;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

public class RecordRelationshipComparatorImpl implements RecordRelationshipComparator {

    public boolean areRecordRelationshipsEquivalent(ImmutableList<ReadOnlyRecordRelationship> recordRelationshipsOne,
                                                    ImmutableList<ReadOnlyRecordRelationship> recordRelationshipsTwo) {
        if (recordRelationshipsOne == recordRelationshipsTwo) {
            return true;
        }

        if (recordRelationshipsOne == null || recordRelationshipsTwo == null) {
            return false;
        }

        if (recordRelationshipsOne.size() != recordRelationshipsTwo.size()) {
            return false;
        }

        List<ReadOnlyRecordRelationship> nonEquivalentRelationships = getNonEquivalentRelationships(recordRelationshipsOne, recordRelationshipsTwo);
        // Matching is not one-to-one: with equal sizes, a second list of A, A checked against a
        // first list of A, B still passes.
        return nonEquivalentRelationships.isEmpty();
    }

    /**
     * Returns, in order, the entries of the second list that have no functional match in the
     * first; an empty second list gives an empty result.
     */
    public <T extends ReadOnlyRecordRelationship> List<T> getNonEquivalentRelationships(List<T> recordRelationshipsOne, List<T> recordRelationshipsTwo) {
        return recordRelationshipsTwo.stream()
            .filter(oldRelationshipCfg -> recordRelationshipsOne
                    .stream()
                    .noneMatch(oldRelationshipCfg::functionalEquals)
            )
            .collect(Collectors.toList());
    }

}
