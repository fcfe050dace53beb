/*
 * Takes every deletion behaviour from DeleteRecordsVersion1 unchanged, so it keeps one delete per
 * id-bearing map and the total delete row count.
 */
package com.torneno.record.activity;

import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.mutate.RecordWriteService;

public class DeleteRecordsVersion2 extends DeleteRecordsVersion1 {

    public DeleteRecordsVersion2(
            RecordWriteService recordWriteService, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService, recordWriteMetricsLogger);
    }

}
