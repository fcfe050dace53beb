/*
 * Copies the few summary properties a user needs into an ordered map. That map serves as the base
 * which the facets converter extends.
 */
package com.torneno.convert.record;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.suiteapi.type.TypeService;

/** The record type's user-facing id, names, description and url stub. */
public class RTSummaryToUserDtoRTItemConverterImpl implements RTSummaryToUserDtoRTItemConverter {
  private final TypeService typeService;

  public RTSummaryToUserDtoRTItemConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  @Override
  public Map<String, Object> convert(RecordTypeSummary rt) {
    Map<String, Object> dto = new LinkedHashMap<>();
    // The user item's "id" is the opaque id, whereas the designer maps put the numeric id and the
    // uuid.
    dto.put("id", rt.getOpaqueId());
    dto.put("name", rt.getName());
    dto.put("pluralName", rt.getPluralName());
    dto.put("description", rt.getDescription());
    dto.put("urlStub", rt.getUrlStub());
    return dto;
  }
}
