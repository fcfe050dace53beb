/*
 * Declares the single conversion from a whole record type to the map the designer edits.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.record.domain.RecordType;

/** Converts a whole record type to the designer's form of it. */
public interface RecordTypeToDtoConverter {
  Map<String, Object> convert(RecordType recordType);
}
