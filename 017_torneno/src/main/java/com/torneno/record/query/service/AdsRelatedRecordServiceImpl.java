package com.torneno.record.query.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.appian.data.client.Query;
import com.torneno.common.query.AggregationFilter;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.expr.portable.cdt.AggregationFilterTargetType;
import com.torneno.record.customfields.AdsRelatedPropertyBuilderImpl;
import com.torneno.record.customfields.RecordRelationshipJoinFieldsValidator;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.query.supply.EvaluatedDefaultFiltersSupplier;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.types.ads.AttrRef;

/**
 * Builds the related property of a field reached through relationships ("rel1/rel2/field", or a
 * relationship path "&rel1/rel2" for the related records' ids): one filtered join per hop, each
 * filtered by the target's default filters and any designer criteria for that relationship, then
 * the field of the last target.
 */
public class AdsRelatedRecordServiceImpl implements AdsRelatedRecordService {

  @Override
  public Query.RelatedProp getRelatedField(String queryInfo, SupportsReadOnlyReplicatedRecordType baseRecordType,
      RecordRelationshipService recordRelationshipService, AdsFilterService adsFilterService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, EvaluatedDefaultFiltersSupplier defaultFilters) {
    return getRelatedFieldWithDesignerFilter(queryInfo, null, Map.of(), baseRecordType, recordRelationshipService,
        adsFilterService, recordTypeResolver, defaultFilters, List.of(), List.of());
  }

  /**
   * The designer filter applies to the records of the last hop. Additional filters and
   * projections are not taken: a related property has one target.
   */
  @Override
  public Query.RelatedProp getRelatedFieldWithDesignerFilter(String queryInfo, Criteria designerFilter,
      Map<String, Criteria> relationshipUuidToDesignerCriteria, SupportsReadOnlyReplicatedRecordType baseRecordType,
      RecordRelationshipService recordRelationshipService, AdsFilterService adsFilterService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, EvaluatedDefaultFiltersSupplier defaultFilters,
      List<?> additionalFilters, List<?> additionalProjections) {
    if ((additionalFilters != null && !additionalFilters.isEmpty())
        || (additionalProjections != null && !additionalProjections.isEmpty())) {
      throw new IllegalArgumentException("A related field takes no additional filters or projections");
    }
    List<String> relationshipPath = AdsRecordQueryUtils.getRelationshipPathFromQueryInfo(queryInfo);
    if (relationshipPath.isEmpty()) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, queryInfo);
    }
    List<RecordRelationshipInfo> path;
    try {
      path = recordRelationshipService.getRelationshipInfoPathWithResolver(relationshipPath, baseRecordType,
          recordTypeResolver, defaultFilters);
    } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
      throw new AppianRuntimeException(e, ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, queryInfo);
    }

    Map<String, Criteria> criteriaByRelationship = new HashMap<>();
    if (relationshipUuidToDesignerCriteria != null) {
      criteriaByRelationship.putAll(relationshipUuidToDesignerCriteria);
    }
    if (designerFilter != null) {
      String lastRelationshipUuid = path.get(path.size() - 1).getRecordRelationship().getUuid();
      criteriaByRelationship.merge(lastRelationshipUuid, designerFilter,
          (existing, added) -> new LogicalExpression<>(LogicalOperator.AND, existing, added));
    }
    List<AggregationFilter> filters = new ArrayList<>();
    criteriaByRelationship.forEach((relationshipUuid, criteria) ->
        filters.add(new AggregationFilter(relationshipUuid, AggregationFilterTargetType.RELATED_RECORD, criteria)));

    String propertyUuid = AdsRecordQueryUtils.isRelationshipQueryInfo(queryInfo) ? null
        : new RecordPropertyQueryInfo(queryInfo).getRecordPropertyUuid();
    AdsRelatedPropertyBuilderImpl builder = new AdsRelatedPropertyBuilderImpl(adsFilterService, recordTypeResolver,
        new RecordRelationshipJoinFieldsValidator());
    return builder.buildRelatedProp(path, filters, target -> AttrRef.of(SyncSchemaHelper.qualifiedAdsAttributeName(
        target.getUuid(), propertyUuid == null ? target.getRecordIdSourceField().getUuid() : propertyUuid)));
  }
}
