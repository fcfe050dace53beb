/*
 * Assembles the record list map from parts converted elsewhere. The record type goes through the
 * full record type converter, each facet through the facet option group converter, and the record
 * items are copied in as given, followed by the total count.
 */
package com.torneno.convert.record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torneno.common.query.Facet;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedTypeService;

/** The record type through its converter, the facets through theirs, the items and the total count. */
public class UserDtoRecordListConverterImpl implements UserDtoRecordListConverter {
  private final ExtendedTypeService typeService;
  private final RecordTypeToDtoConverter recordTypeConverter;
  private final UserDtoFacetOptionGroupConverter facetConverter;

  public UserDtoRecordListConverterImpl(ExtendedTypeService typeService, RecordTypeToDtoConverter recordTypeConverter,
    UserDtoFacetOptionGroupConverter facetConverter) {
    this.typeService = typeService;
    this.recordTypeConverter = recordTypeConverter;
    this.facetConverter = facetConverter;
  }

  @Override
  public Map<String, Object> convert(RecordType recordType, List<Facet<TypedValue>> facets,
    List<Map<String, Object>> recordItems, int totalCount) {
    Map<String, Object> dto = new LinkedHashMap<>();
    // The full record type converter is used here, so the list also carries the record type's
    // source, facet field configs, dashboards and related actions.
    dto.put("recordType", recordTypeConverter.convert(recordType));
    List<Map<String, Object>> facetDtos = new ArrayList<>();
    // Facets keep the caller's order. An empty list gives an empty "facets" list, but a null list
    // would fail in this loop.
    for (Facet<TypedValue> facet : facets) {
      facetDtos.add(facetConverter.convert(facet));
    }
    dto.put("facets", facetDtos);
    // The item list is copied into a new ArrayList, so later changes to the caller's list do not
    // change this map. The item maps themselves are shared, not copied.
    dto.put("records", new ArrayList<>(recordItems));
    dto.put("totalCount", totalCount);
    return dto;
  }
}
