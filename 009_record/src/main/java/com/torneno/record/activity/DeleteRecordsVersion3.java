/*
 * Inherits all deletion logic from DeleteRecordsVersion1 without overriding anything, so it
 * behaves the same as DeleteRecordsVersion1 and DeleteRecordsVersion2.
 */
package com.torneno.record.activity;

import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.mutate.RecordWriteService;

public class DeleteRecordsVersion3 extends DeleteRecordsVersion1 {

    public DeleteRecordsVersion3(
            RecordWriteService recordWriteService, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService, recordWriteMetricsLogger);
    }
}
