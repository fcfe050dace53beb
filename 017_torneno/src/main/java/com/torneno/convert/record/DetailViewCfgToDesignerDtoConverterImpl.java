/*
 * Copies a dashboard's id and url stub into an ordered map, then renders its three stored
 * expressions through retrieveExpression with TYPE_ID_TO_TYPE_NAMESPACE_EXACT.
 */
package com.torneno.convert.record;

import static com.torneno.core.Expression.retrieveExpression;
import static com.torneno.core.design.TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.record.domain.DetailViewCfg;
import com.torneno.suiteapi.type.TypeService;

/** The dashboard's id, url stub and its expressions in readable form. */
public class DetailViewCfgToDesignerDtoConverterImpl implements DetailViewCfgToDesignerDtoConverter {
  private final TypeService typeService;

  public DetailViewCfgToDesignerDtoConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  @Override
  public Map<String, Object> convert(DetailViewCfg cfg) {
    // LinkedHashMap keeps insertion order, so consumers always see id and urlStub before the
    // expressions.
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("id", cfg.getId());
    dto.put("urlStub", cfg.getUrlStub());
    // All three expressions go through the same transformer constant, so they are rendered alike.
    dto.put("nameExpr", retrieveExpression(cfg.getNameExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    dto.put("uiExpr", retrieveExpression(cfg.getUiExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    dto.put("visibilityExpr", retrieveExpression(cfg.getVisibilityExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    return dto;
  }
}
