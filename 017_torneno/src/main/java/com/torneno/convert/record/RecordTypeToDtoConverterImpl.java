/*
 * Builds the designer map of a full record type. Its own properties come first, then its source,
 * whose name is read from the data store configuration only for data store entities. After that
 * come three nested lists, each built by a delegate converter: facet field configs through the
 * user filter converter, detail view configs as dashboards, and related action configs. Lists keep
 * the order in which the record type gives their items.
 */
package com.torneno.convert.record;

import static com.torneno.core.Expression.retrieveExpression;
import static com.torneno.core.design.TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_EXACT;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RelatedActionCfg;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.refs.DataStoreEntityRef;

/**
 * The record type's own properties, its source, and its facets, dashboards and related actions
 * through their converters. For a data store entity source, the entity's name is added when the
 * entity can be read.
 */
public class RecordTypeToDtoConverterImpl implements RecordTypeToDtoConverter {
  private final ExtendedTypeService typeService;
  private final DataStoreConfigRepository dataStoreConfigRepository;
  private final FieldCfgToUserFilterConverter userFilterConverter;
  private final DetailViewCfgToDesignerDtoConverter detailViewConverter;
  private final RelatedActionCfgToDtoConverter relatedActionConverter;

  public RecordTypeToDtoConverterImpl(ExtendedTypeService typeService, DataStoreConfigRepository dataStoreConfigRepository,
    FieldCfgToUserFilterConverter userFilterConverter, DetailViewCfgToDesignerDtoConverter detailViewConverter,
    RelatedActionCfgToDtoConverter relatedActionConverter) {
    this.typeService = typeService;
    this.dataStoreConfigRepository = dataStoreConfigRepository;
    this.userFilterConverter = userFilterConverter;
    this.detailViewConverter = detailViewConverter;
    this.relatedActionConverter = relatedActionConverter;
  }

  @Override
  public Map<String, Object> convert(RecordType rt) {
    Map<String, Object> dto = new LinkedHashMap<>();
    dto.put("id", rt.getId());
    dto.put("uuid", rt.getUuid());
    dto.put("name", rt.getName());
    dto.put("pluralName", rt.getPluralName());
    dto.put("description", rt.getDescription());
    dto.put("urlStub", rt.getUrlStub());
    // Unlike the summary converter, this one puts no title expression, layout type or security.
    dto.put("listViewTemplateExpr", retrieveExpression(rt.getListViewTemplateExpr(), TYPE_ID_TO_TYPE_NAMESPACE_EXACT));
    // A missing default sort still puts both sort keys, with null values, so the key set stays the
    // same for every record type.
    SortInfo sort = rt.getDefaultSortInfo();
    dto.put("sortField", sort == null ? null : sort.getField());
    dto.put("sortAscending", sort == null ? null : sort.isAscending());
    // A record type without a source puts "sourceUuid" as null. The later instanceof test is false
    // for null, so no source name is looked up then.
    String sourceUuid = rt.getSource() == null ? null : rt.getSource().getUuid();
    dto.put("sourceUuid", sourceUuid);
    // "sourceName" is put only for data store entity sources. Other source kinds leave the key out
    // of the map entirely.
    if (rt.getSource() instanceof DataStoreEntityRef) {
      // Any failure while reading the latest published entity by uuid, including a null entity,
      // becomes a null "sourceName", so the rest of the map is still built.
      try {
        dto.put("sourceName", dataStoreConfigRepository.getLatestPublishedVersionEntityByUuid(sourceUuid).getName());
      } catch (Exception e) {
        dto.put("sourceName", null);
      }
    }
    List<Map<String, Object>> facets = new ArrayList<>();
    // Only field configs flagged as facets are converted. For example, five field configs with two
    // facets give a two-item "facets" list.
    for (FieldCfg fieldCfg : rt.getFieldCfgs()) {
      if (fieldCfg.isFacet()) {
        facets.add(userFilterConverter.convert(fieldCfg));
      }
    }
    dto.put("facets", facets);
    List<Map<String, Object>> dashboards = new ArrayList<>();
    // Every detail view config becomes one dashboard entry; none are filtered out.
    for (DetailViewCfg cfg : rt.getDetailViewCfgs()) {
      dashboards.add(detailViewConverter.convert(cfg));
    }
    dto.put("dashboards", dashboards);
    List<Map<String, Object>> actions = new ArrayList<>();
    // Each related action's conversion may look up its target process model. Reading a record type
    // with many actions therefore costs one lookup per action.
    for (RelatedActionCfg cfg : rt.getRelatedActionCfgs()) {
      actions.add(relatedActionConverter.convert(cfg));
    }
    dto.put("relatedActions", actions);
    return dto;
  }
}
