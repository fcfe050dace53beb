/*
 * Builds the record type item a user sees, then extends it with facets. The summary converter
 * makes the base map, and each visible facet of the record type goes through the facet option
 * group converter, in the record type's order. The resulting list is put under "facets" in that
 * same map.
 */
package com.torneno.convert.record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.torneno.common.query.Facet;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.suiteapi.type.TypedValue;

/** The record type's user item with its visible facets added under "facets". */
public class RTFacetsToUserDtoRTItemConverterImpl implements RTFacetsToUserDtoRTItemConverter {
  private final UserDtoFacetOptionGroupConverter facetConverter;
  private final RTSummaryToUserDtoRTItemConverter summaryConverter;

  public RTFacetsToUserDtoRTItemConverterImpl(UserDtoFacetOptionGroupConverter facetConverter,
    RTSummaryToUserDtoRTItemConverter summaryConverter) {
    this.facetConverter = facetConverter;
    this.summaryConverter = summaryConverter;
  }

  @Override
  public Map<String, Object> convert(RecordTypeWithFacets rt) {
    // RecordTypeWithFacets is passed where a RecordTypeSummary is expected, so the base keys come
    // from the summary converter unchanged, and "facets" is added to the map it returned.
    Map<String, Object> dto = summaryConverter.convert(rt);
    List<Map<String, Object>> facets = new ArrayList<>();
    // Null visible facets give an empty list rather than no key, so "facets" is always present in
    // the result.
    if (rt.getVisibleFacets() != null) {
      for (Facet<TypedValue> facet : rt.getVisibleFacets()) {
        facets.add(facetConverter.convert(facet));
      }
    }
    dto.put("facets", facets);
    return dto;
  }
}
