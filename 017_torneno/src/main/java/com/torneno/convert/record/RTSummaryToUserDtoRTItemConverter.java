/*
 * Declares the single conversion from a record type summary to the small item a user sees for that
 * record type.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.record.domain.RecordTypeSummary;

/** Converts a record type's summary to the record type item a user sees. */
public interface RTSummaryToUserDtoRTItemConverter {
  Map<String, Object> convert(RecordTypeSummary recordType);
}
