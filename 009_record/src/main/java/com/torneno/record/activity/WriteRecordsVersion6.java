package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.mutate.RecordEventGenerator;
import com.torneno.record.service.mutate.RecordEventsValidator;
import com.torneno.record.service.mutate.RecordWriteInputTraversal;
import com.torneno.record.service.mutate.RecordWriteService;

import java.util.List;
import java.util.Map;

/**
 * WriteRecordsVersion6 is an interface to {@link RecordWriteService} with the following differences from {@link WriteRecordsVersion5}:
 *
 *     <ul>
 *         <li> records will be generated using record type specific event attributes </li>
 *     </ul>
 *
 *    Summary of version based behavior changes in V6:
 *        <ul>
 *            <li> records will be generated using record type specific event attributes </li>
 *        </ul>
 *
 */
public class WriteRecordsVersion6 extends WriteRecordsVersion5 {
    /**
     * All arguments are forwarded unchanged. Only event generation differs from
     * WriteRecordsVersion5.
     */
    public WriteRecordsVersion6(RecordWriteService recordWriteService,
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

    /**
     * Generates event record maps for the given base record maps and base record type, using record specific
     * field values.
     */
    @Override
    List<RecordMap> generateEventsForRecordMaps(
            List<RecordMap> baseRecordMaps,
            SupportsReadOnlyReplicatedRecordType baseRecordType,
            Map<String, Value<?>> eventAttributes) {
        // Uses record-specific field values instead of a single value per field. The returned list
        // must still line up by position with baseRecordMaps, with null meaning no event for that
        // map.
        return recordEventGenerator.generateEventsForRecordMapsWithRecordSpecificFieldValues(
                baseRecordMaps,
                baseRecordType,
                eventAttributes);
    }
}
