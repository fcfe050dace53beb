/*
 * Declares the single conversion from a record type summary to the map that the designer works
 * with.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.record.domain.RecordTypeSummary;

/** Converts a record type's summary to the designer's form of the record type. */
public interface RTSummaryToDesignerDtoRTConverter {
  Map<String, Object> convert(RecordTypeSummary recordType);
}
