/*
 * Builds the user-filter map for one facet: its own fields and its three rendered expressions,
 * then its options. Each option is converted by the injected option converter, so the two
 * converters together form one nested structure.
 */
package com.torneno.convert.record;

import static com.torneno.core.Expression.retrieveExpression;
import static com.torneno.core.design.TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torneno.record.domain.FacetOptionCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.suiteapi.type.TypeService;

/** The facet's id, name, field, order and expressions, and its options in their own order. */
public class FieldCfgToUserFilterConverterImpl implements FieldCfgToUserFilterConverter {
  private final TypeService typeService;
  private final FacetOptionCfgToUserFilterOptionConverter optionConverter;

  public FieldCfgToUserFilterConverterImpl(TypeService typeService, FacetOptionCfgToUserFilterOptionConverter optionConverter) {
    this.typeService = typeService;
    this.optionConverter = optionConverter;
  }

  @Override
  public Map<String, Object> convert(FieldCfg cfg) {
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("id", cfg.getId());
    dto.put("name", cfg.getName());
    // The field configuration's source reference is exposed under the key "field".
    dto.put("field", cfg.getSourceRef());
    dto.put("orderIndex", cfg.getFacetOrderIndex());
    dto.put("labelExpr", retrieveExpression(cfg.getFacetLabelExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    dto.put("visibilityExpr", retrieveExpression(cfg.getVisibilityExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    dto.put("defaultOptionExpr", retrieveExpression(cfg.getDefaultOptionExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    dto.put("exclusive", cfg.isExclusiveFacet());
    List<Map<String, Object>> options = new ArrayList<>();
    // A null option list gives an empty "options" list rather than null, so consumers can always
    // iterate it.
    if (cfg.getFacetOptions() != null) {
      // Options keep the order of the configuration's list, and each entry is whatever map the
      // option converter returns.
      for (FacetOptionCfg option : cfg.getFacetOptions()) {
        options.add(optionConverter.convert(option));
      }
    }
    dto.put("options", options);
    return dto;
  }
}
