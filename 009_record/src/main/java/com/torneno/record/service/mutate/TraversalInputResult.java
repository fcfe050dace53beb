/*
 * Bundles what a traversal produced: the context holding the collected upserts and deletes, and
 * the record-type lookup, and hands the mutation lists and a uuid-to-record-type map to callers.
 */
package com.torneno.record.service.mutate;

import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;
import java.util.Map;

public class TraversalInputResult {

    private final TraversalContext traversalContext;
    private final TraversalRecordTypeInfoLookup traversalRecordTypeInfoLookup;

    public TraversalInputResult(TraversalContext traversalContext,
                                TraversalRecordTypeInfoLookup traversalRecordTypeInfoLookup) {
        this.traversalContext = traversalContext;
        this.traversalRecordTypeInfoLookup = traversalRecordTypeInfoLookup;
    }

    /**
     * Returns an unmodifiable view of the context's upsert list, so callers cannot add to it, but
     * upserts added to the context later still show through.
     */
    public List<RecordDataUpsert> getDataUpserts() {
        return traversalContext.getAllUpserts();
    }

    public List<RecordDataDelete> getDataDeletes() {
        return traversalContext.getAllDeletes();
    }

    /**
     * Delegates to the lookup on every call; no map is cached here.
     */
    public Map<String, SupportsReadOnlyReplicatedRecordType> getRecordTypeUuidToRecordType() {
        return traversalRecordTypeInfoLookup.createUuidToValidatedRecordType();
    }

    public TraversalContext getTraversalContext() {
        return traversalContext;
    }

    public TraversalRecordTypeInfoLookup getTraversalRecordTypeInfoLookup() {
        return traversalRecordTypeInfoLookup;
    }
}
