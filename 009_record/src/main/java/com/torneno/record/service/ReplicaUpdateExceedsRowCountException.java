/*
 * Unchecked exception naming the record types whose total source rows exceeded the allowed
 * maximum, keeping their UUIDs for callers.
 */
package com.torneno.record.service;

import com.torneno.core.expr.portable.collections.ImmutableSet;

import java.util.Set;

public class ReplicaUpdateExceedsRowCountException extends RuntimeException {

    private static final String MESSAGE_TEMPLATE = "Update failed because the total number of source rows exceeds the maximum " +
            "allowed. Record type uuid(s) that exceeded the limit: %s";
    private final Set<String> recordTypeUuids;

    public ReplicaUpdateExceedsRowCountException(final Set<String> recordTypeUuids) {
        // The message formats the set at construction time, so it lists the UUIDs present then.
        super(String.format(MESSAGE_TEMPLATE, recordTypeUuids));

        this.recordTypeUuids= recordTypeUuids;
    }

    public Set<String> getRecordTypeUuids() {
        return ImmutableSet.ofCollection(recordTypeUuids);
    }

}
