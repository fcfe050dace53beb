/*
 * Keeps the validation, write and result flow of DeleteRecordsVersion1 but swaps out how mutations
 * are built and which count is reported. A delete input traversal turns the record maps into
 * deletes, upserts and the record-type map, all of which go to the write service together. The
 * upsert count therefore feeds the insert-and-update metric that the parent sets.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.mutate.MutableMetrics;
import com.torneno.record.service.mutate.RecordDeleteInputTraversal;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.record.service.mutate.TraversalInputResult;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.List;

/**
 * Implements the Delete using Delete _and_ Upsert operations generated from Delete Input Traversal
 */
public class DeleteRecordsVersion4 extends DeleteRecordsVersion1 {
    /**
     * Builds and validates the mutations; it receives the shared metrics so it can record counts
     * while traversing.
     */
    private final RecordDeleteInputTraversal recordDeleteInputTraversal;

    public DeleteRecordsVersion4(
            RecordWriteService recordWriteService, RecordDeleteInputTraversal recordDeleteInputTraversal, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService, recordWriteMetricsLogger);
        this.recordDeleteInputTraversal = recordDeleteInputTraversal;
    }
    @Override
    DeleteResult generateRecordDataMutations(
            ReplicatedRecordTypeLookup recordTypeLookup, SourceTableUrnParser sourceTableUrnParser, List<RecordMap> recordMaps, MutableMetrics metrics) {

        // The input maps are logged before traversal, so they are recorded even if traversal
        // throws.
        WRITES_LOG.logInputMaps(recordMaps);

        // If traversal throws a RecordSourceWriteException or any runtime error, the parent's
        // deleteRecords turns it into a failure result.
        TraversalInputResult traversalInputResult = recordDeleteInputTraversal.createAndValidateMutations(recordMaps, metrics);

        // The type map from the traversal replaces the parent's createRecordTypeMap lookup.
        return new DeleteResult(traversalInputResult.getDataDeletes(), traversalInputResult.getDataUpserts(), traversalInputResult.getRecordTypeUuidToRecordType());
    }

    /**
     * Counts only the rows deleted from base tables.
     */
    @Override
    int getDeletedCount(MutableMetrics metrics) {
        return metrics.getBaseDeleteRowCount();
    }
}
