/*
 * Contract for turning a record type with its facets into a map keyed by name.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.record.domain.RecordTypeWithFacets;

/** Converts a record type with its evaluated facets to the record type item a user filters with. */
public interface RTFacetsToUserDtoRTItemConverter {
  Map<String, Object> convert(RecordTypeWithFacets recordType);
}
