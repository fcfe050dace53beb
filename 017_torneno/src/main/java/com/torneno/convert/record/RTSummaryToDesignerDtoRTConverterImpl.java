/*
 * Builds the designer's map of a record type from its summary. Plain properties are copied as they
 * are, and the two expressions are passed through retrieveExpression with the exact
 * type-id-to-namespace mapping. Absent layout or sort still yield their keys, with null values.
 */
package com.torneno.convert.record;

import static com.torneno.core.Expression.retrieveExpression;
import static com.torneno.core.design.TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypeService;

/** The record type's ids, names, layout, default sort and security, with its expressions in readable form. */
public class RTSummaryToDesignerDtoRTConverterImpl implements RTSummaryToDesignerDtoRTConverter {
  private final TypeService typeService;

  public RTSummaryToDesignerDtoRTConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  @Override
  public Map<String, Object> convert(RecordTypeSummary rt) {
    // A LinkedHashMap keeps the keys in the order they are put, so the designer map always lists
    // them in this fixed order.
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("id", rt.getId());
    dto.put("uuid", rt.getUuid());
    dto.put("name", rt.getName());
    dto.put("pluralName", rt.getPluralName());
    dto.put("description", rt.getDescription());
    dto.put("urlStub", rt.getUrlStub());
    // Both expressions use the same retrieveExpression mapping as the other designer converters,
    // so expressions read the same across these maps.
    dto.put("listViewTemplateExpr", retrieveExpression(rt.getListViewTemplateExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    dto.put("titleExpr", retrieveExpression(rt.getTitleExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    // The layout enum is sent by its constant name. A missing layout gives null instead of failing
    // on name().
    dto.put("layoutType", rt.getLayoutType() == null ? null : rt.getLayoutType().name());
    // With no default sort, both "sortField" and "sortAscending" are still put with null, so the
    // key set never depends on whether a sort exists.
    SortInfo sort = rt.getDefaultSortInfo();
    dto.put("sortField", sort == null ? null : sort.getField());
    dto.put("sortAscending", sort == null ? null : sort.isAscending());
    dto.put("security", rt.getSecurity());
    return dto;
  }
}
