package com.torneno.record.service.mutate;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;
import java.util.Map;

/**
 * Turns the records being written, plus the derived event inputs, into the records handed to
 * process models.
 */
public interface RecordEventGenerator {

    /**
     * Given a list of RecordMap which correspond to the Write operation, generates event data for processes to execute against
     *
     * @param recordMaps Records into which users are trying to insert or update data during the write operation
     * @param inputRecordType the record type being written, whose events config names the event relationship
     * @param eventAttributes event field values, the same for every record
     * @return list of RecordMap data intended to be used by Process Models. For example: the RecordMap that represents event inputs would be in this list.
     */
    List<RecordMap> generateEventsForRecordMapsWithSingleFieldValue(
            List<RecordMap> recordMaps,
            SupportsReadOnlyReplicatedRecordType inputRecordType,
            Map<String, Value<?>> eventAttributes
    );

    /**
     * As above, but an array-valued attribute gives its i-th element to the i-th record.
     */
    List<RecordMap> generateEventsForRecordMapsWithRecordSpecificFieldValues(
            List<RecordMap> recordMaps,
            SupportsReadOnlyReplicatedRecordType inputRecordType,
            Map<String, Value<?>> eventAttributes
    );
}
