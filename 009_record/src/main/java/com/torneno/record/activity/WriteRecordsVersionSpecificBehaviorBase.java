/*
 * Abstract base for the write-records version behaviors; it passes the write service and metrics
 * logger up to VersionSpecificBehaviorBase and publishes 6 as the latest write-records version
 * number.
 */
package com.torneno.record.activity;

import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.mutate.RecordWriteService;

public abstract class WriteRecordsVersionSpecificBehaviorBase
        extends VersionSpecificBehaviorBase
        implements WriteRecordsVersionSpecificBehavior {
    public static final Integer WRITE_RECORDS_LATEST_VERSION = 6;

    WriteRecordsVersionSpecificBehaviorBase(RecordWriteService recordWriteService, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService, recordWriteMetricsLogger);
    }
}
