/*
 * Adds nothing to DeleteRecordsVersion4: it keeps traversal-built deletes and upserts and reports
 * only base-table delete rows as the deleted count.
 */
package com.torneno.record.activity;

import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.mutate.RecordDeleteInputTraversal;
import com.torneno.record.service.mutate.RecordWriteService;

public class DeleteRecordsVersion5 extends DeleteRecordsVersion4 {
    /**
     * The arguments pass through unchanged, so the traversal and write service are the same
     * objects the parent chain uses.
     */
    public DeleteRecordsVersion5(
            RecordWriteService recordWriteService, RecordDeleteInputTraversal recordDeleteInputTraversal, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService, recordDeleteInputTraversal, recordWriteMetricsLogger);
    }
}
