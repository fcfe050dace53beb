/*
 * Turns a chain of record relationships into a query related property. Each hop becomes a
 * non-foreign-key join between qualified source and target attributes, forced onto the target's
 * view and filtered. A one-hop path yields a single join; a longer path is folded into a join path
 * in which each hop's target becomes the next hop's source. Filters come from the relationship's
 * default criteria, or from a <> null test on the target attribute when there are none. They are
 * ANDed with any designer criteria keyed by relationship uuid. Each hop passes through the
 * validator before its join is built.
 */
package com.torneno.record.customfields;

import com.appian.data.client.Query;
import com.torneno.common.query.AggregationFilter;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.cdt.AggregationFilterTargetType;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.AdsRelatedPropertyBuilder;
import com.torneno.record.query.RecordRelationshipInfoValidator;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.types.ads.AttrRef;
import com.torneno.types.ads.Property;
import com.torneno.types.ads.ViewRef;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AdsRelatedPropertyBuilderImpl implements AdsRelatedPropertyBuilder {
  private final AdsFilterService adsFilterService;
  /**
   * Not final, because setRecordTypeResolver can replace it after construction; later criteria
   * translations then use the replacement.
   */
  private SupportsReplicatedRecordTypeResolver recordTypeResolver;
  private final RecordRelationshipInfoValidator relationshipValidator;

  public AdsRelatedPropertyBuilderImpl(
      final AdsFilterService adsFilterService,
      final SupportsReplicatedRecordTypeResolver recordTypeResolver,
      final RecordRelationshipInfoValidator recordRelationshipInfoValidator) {
    this.adsFilterService = adsFilterService;
    this.recordTypeResolver = recordTypeResolver;
    this.relationshipValidator = recordRelationshipInfoValidator;
  }

  @Override
  public void setRecordTypeResolver(SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    this.recordTypeResolver = recordTypeResolver;
  }

  @Override
  public Query.RelatedProp buildRelatedProp(
      final List<RecordRelationshipInfo> relationshipPath,
      final List<AggregationFilter> filters,
      final Function<SupportsReadOnlyReplicatedRecordType, Property> getQueryTarget) {
    // The first hop is read before the size check, so an empty path throws here; on longer paths
    // the target is reassigned in the loop.
    SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition = relationshipPath.get(0).getTargetRecordType();
    SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition = relationshipPath.get(0).getSourceRecordType();

    // Keeps only filters that target related records, keyed by their filter target;
    // Collectors.toMap throws IllegalStateException if two such filters share a target.
    Map<String, Criteria> relationshipUuidToDesignerCriteria = filters.stream()
        .filter(filter -> AggregationFilterTargetType.RELATED_RECORD.equals(filter.getFilterTargetType()))
        .collect(Collectors.toMap(AggregationFilter::getFilterTarget, AggregationFilter::getFilters));

    if (relationshipPath.size() == 1) {
      final RecordRelationshipInfo recordRelationshipInfo = relationshipPath.get(0);
      final Optional<Criteria> designerCriteriaOptional = Optional.ofNullable(relationshipUuidToDesignerCriteria.get(
          recordRelationshipInfo.getRecordRelationship().getUuid()));
      // The join is built from whatever validate returns, so a validator that throws stops the
      // build before any join exists.
      Query.Join join = getFilteredJoin(
          sourceRecordTypeDefinition,
          targetRecordTypeDefinition,
          relationshipValidator.validate(recordRelationshipInfo),
          designerCriteriaOptional);

      return Query.RelatedProp.of(join, getQueryTarget.apply(targetRecordTypeDefinition));
    }

    // Example: the path A->B, B->C gives the joins A-B and then B-C in one JoinPath, and the query
    // target is resolved against C.
    Query.JoinPath joinPath = Query.JoinPath.of();
    for (RecordRelationshipInfo recordRelationshipInfo : relationshipPath) {
      targetRecordTypeDefinition = recordRelationshipInfo.getTargetRecordType();
      final Optional<Criteria> designerCriteriaOptional = Optional.ofNullable(relationshipUuidToDesignerCriteria.get(
          recordRelationshipInfo.getRecordRelationship().getUuid()));
      joinPath = addFilteredJoinToJoinPath(
          sourceRecordTypeDefinition,
          targetRecordTypeDefinition,
          relationshipValidator.validate(recordRelationshipInfo),
          designerCriteriaOptional,
          joinPath);
      // Advancing the source makes the next join's source attribute qualified by this hop's target
      // type.
      sourceRecordTypeDefinition = targetRecordTypeDefinition;
    }
    return Query.RelatedProp.of(joinPath, getQueryTarget.apply(targetRecordTypeDefinition));
  }

  private Query.JoinPath addFilteredJoinToJoinPath(
      final SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition,
      final SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
      final RecordRelationshipInfo recordRelationshipInfo,
      final Optional<Criteria> designerCriteriaOptional,
      final Query.JoinPath joinPath) {
    final Query.FilteredJoin filteredJoin = getFilteredJoin(
        sourceRecordTypeDefinition,
        targetRecordTypeDefinition,
        recordRelationshipInfo,
        designerCriteriaOptional);
    // Changes the passed path in place; the returned reference is that same object.
    joinPath.add(filteredJoin);
    return joinPath;
  }

  private Query.FilteredJoin getFilteredJoin(
      final SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition,
      final SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
      final RecordRelationshipInfo recordRelationshipInfo,
      final Optional<Criteria> designerCriteriaOptional) {
    final ReadOnlyRecordRelationship recordRelationship = recordRelationshipInfo.getRecordRelationship();
    // The source attribute is qualified with the source type uuid and the target attribute with
    // the target type uuid, one for each side of the join.
    final String sourceFieldAdsUuid = SyncSchemaHelper.qualifiedAdsAttributeName(
        sourceRecordTypeDefinition.getUuid(), recordRelationship.getSourceRecordTypeFieldUuid());
    final String targetFieldAdsUuid = SyncSchemaHelper.qualifiedAdsAttributeName(
        targetRecordTypeDefinition.getUuid(), recordRelationship.getTargetRecordTypeFieldUuid());

    final Query.Filter relationshipFilters = getRelationshipFilters(
        designerCriteriaOptional,
        targetRecordTypeDefinition,
        recordRelationshipInfo,
        targetFieldAdsUuid);

    String targetViewName = SyncSchemaHelper.qualifiedAdsViewName(targetRecordTypeDefinition.getUuid());
    // forceView fixes the join's view to the target type's qualified view name.
    final Query.NonFkJoin nonFkJoin =
        Query.NonFkJoin.of(AttrRef.of(sourceFieldAdsUuid), AttrRef.of(targetFieldAdsUuid))
            .forceView(ViewRef.of(targetViewName));

    return Query.FilteredJoin.of(nonFkJoin, relationshipFilters);
  }

  private Query.Filter getRelationshipFilters(
      final Optional<Criteria> designerFilterOptional,
      final SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
      final RecordRelationshipInfo recordRelationshipInfo,
      final String targetFieldAdsUuid) {

    final Criteria defaultFiltersCriteria = recordRelationshipInfo.getDefaultFilters();
    final Query.Filter defaultFilters;
    if (defaultFiltersCriteria == null) {
      // With no default criteria, the filter is the target attribute compared by <> to null, so
      // the join is never left without a filter.
      defaultFilters = Query.Filter.op("<>", AttrRef.of(targetFieldAdsUuid), null);
    } else {
      defaultFilters = convertCriteriaToFilter(
          defaultFiltersCriteria,
          targetRecordTypeDefinition);
    }

    // Designer criteria are ANDed after the defaults; without them the defaults stand alone. For
    // example, a not-null default plus a designer status criterion gives and(notNull, status).
    return designerFilterOptional
        .map(designerFilter -> Query.Filter.and(
            defaultFilters,
            convertCriteriaToFilter(
                designerFilter,
                targetRecordTypeDefinition)))
        .orElse(defaultFilters);
  }

  private Query.Filter convertCriteriaToFilter(
      final Criteria criteria,
      final SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition) {
    // The resolver field is read at call time, so a resolver set through setRecordTypeResolver is
    // honored.
    return adsFilterService.translateCriteriaToAdsFilter(
        criteria,
        targetRecordTypeDefinition,
        recordTypeResolver);
  }

}
