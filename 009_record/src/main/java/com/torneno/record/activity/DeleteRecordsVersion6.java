/*
 * Adds nothing to DeleteRecordsVersion5, so deletion still runs through the traversal-based
 * mutations and the base-table delete count inherited from DeleteRecordsVersion4.
 */
package com.torneno.record.activity;

import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.mutate.RecordDeleteInputTraversal;
import com.torneno.record.service.mutate.RecordWriteService;

public class DeleteRecordsVersion6 extends DeleteRecordsVersion5 {
    /**
     * The constructor only forwards its three dependencies up the DeleteRecordsVersion5 and
     * DeleteRecordsVersion4 chain.
     */
    public DeleteRecordsVersion6(
            RecordWriteService recordWriteService, RecordDeleteInputTraversal recordDeleteInputTraversal, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService, recordDeleteInputTraversal, recordWriteMetricsLogger);
    }
}
