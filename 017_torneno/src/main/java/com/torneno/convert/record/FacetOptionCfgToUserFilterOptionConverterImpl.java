/*
 * Builds the user-filter option map from a facet option, copying plain fields and rendering the
 * label and both limit expressions through retrieveExpression with
 * TYPE_ID_TO_TYPE_NAMESPACE_EXACT.
 */
package com.torneno.convert.record;

import static com.torneno.core.Expression.retrieveExpression;
import static com.torneno.core.design.TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.record.domain.FacetOptionCfg;
import com.torneno.suiteapi.type.TypeService;

/** The option's id, name, operator and values, with its expressions in readable form. */
public class FacetOptionCfgToUserFilterOptionConverterImpl implements FacetOptionCfgToUserFilterOptionConverter {
  private final TypeService typeService;

  public FacetOptionCfgToUserFilterOptionConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  @Override
  public Map<String, Object> convert(FacetOptionCfg cfg) {
    // Insertion order fixes the key order: id, name, labelExpr, operator, values, then the limits.
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("id", cfg.getId());
    dto.put("name", cfg.getName());
    dto.put("labelExpr", retrieveExpression(cfg.getLabelExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    // The operator and the values are copied as the configuration holds them, with no conversion;
    // only the three expressions are rendered.
    dto.put("operator", cfg.getFacetOperator());
    dto.put("values", cfg.getValues());
    dto.put("lowerLimitExpr", retrieveExpression(cfg.getLowerLimitExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    dto.put("upperLimitExpr", retrieveExpression(cfg.getUpperLimitExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    return dto;
  }
}
