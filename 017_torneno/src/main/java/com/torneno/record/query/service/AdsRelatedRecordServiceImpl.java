/*
 * Builds a nested related property for a query info that crosses relationships.
 * AdsRecordQueryUtils extracts the relationship path, and the RecordRelationshipService resolves
 * it into one RecordRelationshipInfo per hop. The loop then wraps properties from the last hop
 * outward, so the property returned for the base record type reads through every join in order.
 * The filters on each join come from AdsFilterService, which receives the target of that hop as
 * its record type.
 */
package com.torneno.record.query.service;

import java.util.List;
import java.util.Map;

import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.record.customfields.RecordRelationshipJoinFieldsValidator;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.query.supply.EvaluatedDefaultFiltersSupplier;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Builds the related property of a field reached through relationships ("rel1/rel2/field", or a
 * relationship path "&rel1/rel2" for the related records' ids): one join per hop, from the source
 * field's column to the target field's column of the target record type's live table (where the
 * sync keeps its records), each filtered by the target's default filters and any designer criteria
 * for that relationship, then the field's column of the last target.
 */
public class AdsRelatedRecordServiceImpl implements AdsRelatedRecordService {

  @Override
  public Query.RelatedProp getRelatedField(String queryInfo, SupportsReadOnlyReplicatedRecordType baseRecordType,
      RecordRelationshipService recordRelationshipService, AdsFilterService adsFilterService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, EvaluatedDefaultFiltersSupplier defaultFilters) {
    // This is the designer variant with no designer filter, no per-relationship criteria and empty
    // extra lists, so the check for extras always passes here.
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
    // Null lists count as empty, and any extra filter or projection is rejected before any lookup
    // runs.
    if ((additionalFilters != null && !additionalFilters.isEmpty())
        || (additionalProjections != null && !additionalProjections.isEmpty())) {
      throw new IllegalArgumentException("A related field takes no additional filters or projections");
    }
    List<String> relationshipPath = AdsRecordQueryUtils.getRelationshipPathFromQueryInfo(queryInfo);
    // A query info with no relationship in it is rejected as an invalid field.
    if (relationshipPath.isEmpty()) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, queryInfo);
    }
    List<RecordRelationshipInfo> path;
    try {
      // Both lookup failures are rethrown as an invalid-field error that keeps the original cause
      // and names the query info.
      path = recordRelationshipService.getRelationshipInfoPathWithResolver(relationshipPath, baseRecordType,
          recordTypeResolver, defaultFilters);
    } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
      throw new AppianRuntimeException(e, ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, queryInfo);
    }

    // A relationship query info has no field of its own, so propertyUuid stays null and the last
    // target's record id column is read instead. Otherwise the uuid comes from
    // RecordPropertyQueryInfo.
    String propertyUuid = AdsRecordQueryUtils.isRelationshipQueryInfo(queryInfo) ? null
        : new RecordPropertyQueryInfo(queryInfo).getRecordPropertyUuid();
    SupportsReadOnlyReplicatedRecordType last = path.get(path.size() - 1).getTargetRecordType();
    Object property = ColumnRef.of(propertyUuid == null ? last.getRecordIdSourceField().getUuid() : propertyUuid);
    // From the last hop back to the first: each hop's related property reads the next one.
    for (int i = path.size() - 1; i >= 0; i--) {
      // Each hop is checked by a new RecordRelationshipJoinFieldsValidator, and the info that
      // validator returns is what the hop goes on to use.
      RecordRelationshipInfo hop = new RecordRelationshipJoinFieldsValidator().validate(path.get(i));
      ReadOnlyRecordRelationship relationship = hop.getRecordRelationship();
      SupportsReadOnlyReplicatedRecordType target = hop.getTargetRecordType();
      // The hop's default filters are translated with the target as the record type. Through
      // translateCriteriaToAdsFilter, that translation also adds the target's own evaluated
      // defaults.
      Query.Filter defaults = hop.getDefaultFilters() == null ? null
          : adsFilterService.translateCriteriaToAdsFilter(hop.getDefaultFilters(), target, recordTypeResolver);
      // Designer criteria are looked up by relationship uuid, so every hop over the same
      // relationship gets the same criteria.
      Criteria designer = relationshipUuidToDesignerCriteria == null ? null
          : relationshipUuidToDesignerCriteria.get(relationship.getUuid());
      // The designer filter is added at the last hop only, even where the path repeats its
      // relationship.
      if (i == path.size() - 1 && designerFilter != null) {
        // Example: with criteria C for the last relationship and designer filter F, the last join
        // is filtered by C AND F. With no criteria for that relationship, F is used alone.
        designer = designer == null ? designerFilter
            : new LogicalExpression<>(LogicalOperator.AND, designer, designerFilter);
      }
      Query.Filter designed = designer == null ? null
          : adsFilterService.translateCriteriaToAdsFilter(designer, target, recordTypeResolver);
      // Joins the source field's column to the target field's column in the target record type's
      // live table.
      Query.Join join = Query.Join.on(ColumnRef.of(relationship.getSourceRecordTypeFieldUuid()),
          ColumnRef.of(relationship.getTargetRecordTypeFieldUuid()),
          AdsSyncTableRefs.getLiveTableRefForRecordType(target.getUuid()));
      // A join is filtered only when some filter exists, and when there are both, the defaults and
      // the designer filter must hold together.
      if (defaults != null || designed != null) {
        join = join.filter(defaults == null ? designed
            : designed == null ? defaults : Query.Filter.and(defaults, designed));
      }
      // Wrapping the property built so far makes this hop's join read through to the deeper hops.
      // For two hops the result is RelatedProp(join1, RelatedProp(join2, column)).
      property = Query.RelatedProp.of(join, property);
    }
    return (Query.RelatedProp) property;
  }
}
