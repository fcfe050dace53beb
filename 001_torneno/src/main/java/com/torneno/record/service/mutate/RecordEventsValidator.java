package com.torneno.record.service.mutate;

import com.torneno.core.data.RecordMap;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;

import java.util.List;

/**
 * Both methods report a failed check only by throwing. A normal return means every listed check
 * passed, so callers must not swallow the exception if they rely on the configuration being valid.
 */
public interface RecordEventsValidator {
    /**
     * Checks that the following:
     * - All the Record Types that have Record Events are started and analytics is not broken
     * - Expressions inside Record Type Event Fields compile successfully
     * - Record Type Event Fields have a unique name
     * - Each field is assigned to only one input to Process Models
     *
     * If any of these checks fail, an exception is thrown.
     *
     * @param recordMaps Records into which users are trying to insert or update data during the write operation
     */
    void validateInputsAndRecordEventConfiguration(List<RecordMap> recordMaps);

    /**
     * Checks that the following:
     * - The Record Type has a valid Process Model linked to it
     * - The Record Type is started
     *
     * If any of these checks fail, an exception is thrown. The return value is a ReadOnlyRecordEventsCfg if all these checks pass.
     *
     * @param recordTypeUuid The uuid of the record type Record Events configuration is linked to
     * @param isNewRecordType True if record type being updated is started for the first time
     * @return the Record Events configuration of the record type
     */
    ReadOnlyRecordEventsCfg validateRecordEventConfiguration(String recordTypeUuid, boolean isNewRecordType);
}
