/*
 * Flattens one evaluated facet into a map of its name and flags plus a list of option maps.
 * Options keep the facet's order, and each option map holds only id, name, count and applied
 * state.
 */
package com.torneno.convert.record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torneno.common.query.Facet;
import com.torneno.common.query.FacetOption;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

/** The facet's name and flags, and for each option its id, name, count and whether it is applied. */
public class UserDtoFacetOptionGroupConverterImpl implements UserDtoFacetOptionGroupConverter {
  private final TypeService typeService;

  public UserDtoFacetOptionGroupConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  @Override
  public Map<String, Object> convert(Facet<TypedValue> facet) {
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("name", facet.getName());
    // "exclusive" is the facet's exclusive-options flag, passed through as given, as are "visible"
    // and the omitted-option count.
    dto.put("exclusive", facet.isExclusiveOptions());
    dto.put("visible", facet.isVisible());
    // This count describes options left out of getOptions(), so a client can tell that the list
    // shown is partial.
    dto.put("numOmittedOptions", facet.getNumOmittedOptions());
    List<Map<String, Object>> options = new ArrayList<>();
    for (FacetOption<TypedValue> option : facet.getOptions()) {
      Map<String, Object> o = new LinkedHashMap<>();
      o.put("id", option.getId());
      o.put("name", option.getName());
      // "count" is the option's data count as the facet reports it. It is not computed here.
      o.put("count", option.getDataCount());
      o.put("applied", option.isApplied());
      options.add(o);
    }
    dto.put("options", options);
    return dto;
  }
}
