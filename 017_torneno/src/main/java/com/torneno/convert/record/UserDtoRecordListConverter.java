/*
 * Declares the conversion of a record type, its evaluated facets and one page of record items into
 * the record list map a user sees.
 */
package com.torneno.convert.record;

import java.util.List;
import java.util.Map;

import com.torneno.common.query.Facet;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.type.TypedValue;

/** Converts a record type, its evaluated facets and a page of its record items to the record list a user sees. */
public interface UserDtoRecordListConverter {
  /**
   * totalCount is passed through unchanged and is independent of recordItems' size, so a page of
   * 20 items can carry a total of 500.
   */
  Map<String, Object> convert(RecordType recordType, List<Facet<TypedValue>> facets, List<Map<String, Object>> recordItems,
    int totalCount);
}
