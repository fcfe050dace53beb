package com.torneno.record.activity;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.mutate.RecordEventGenerator;
import com.torneno.record.service.mutate.RecordEventsValidator;
import com.torneno.record.service.mutate.RecordWriteInputTraversal;
import com.torneno.record.service.mutate.RecordWriteService;

import java.util.Map;

/**
 * WriteRecordsVersion5 is an interface to {@link RecordWriteService} with the following differences from {@link WriteRecordsVersion4}:
 *
 *     <ul>
 *         <li> output record maps are filled in with all fields </li>
 *     </ul>
 *
 *
 *    Summary of version based behavior changes in V5:
 *        <ul>
 *            <li> output record maps are filled in with all fields </li>
 *        </ul>
 *
 */
public class WriteRecordsVersion5 extends WriteRecordsVersion4 {

    /**
     * Indicates to calling activities whether all fields should be filled in on the output record maps.
     * @return true, all fields are filled in on output maps
     */
    @Override
    boolean shouldFillInAllFieldsInOutputRecordMaps() {
        // Returning true makes calling activities fill every field into output record maps. This
        // is the only behavior that differs from WriteRecordsVersion4.
        return true;
    }

    /**
     * All arguments are forwarded unchanged, so event capture works exactly as in
     * WriteRecordsVersion4.
     */
    public WriteRecordsVersion5(RecordWriteService recordWriteService,
                                RecordWriteInputTraversal recordWriteInputTraversal,
                                RecordEventsValidator recordEventsValidator,
                                RecordEventGenerator recordEventGenerator,
                                String baseRecordTypeUuid,
                                Map<String, Value<?>> eventAttributes,
                                boolean captureEvents,
                                RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService,
                recordWriteInputTraversal,
                recordEventsValidator,
                recordEventGenerator,
                baseRecordTypeUuid,
                eventAttributes,
                captureEvents,
                recordWriteMetricsLogger);
    }
}
