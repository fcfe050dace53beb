package com.torneno.record.query.service;

import com.appian.data.client.api.query.Query;
import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.supply.EvaluatedDefaultFiltersSupplier;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import java.util.List;
import java.util.Map;

/**
 * Builds data service related-record properties from a record field's relationship query info.
 */
public interface AdsRelatedRecordService {

  /**
   * @param queryInfo the relationship path query info of the related field
   * @param defaultFilters supplies the related record types' default filters; null to evaluate
   *     them with the filter service
   */
  Query.RelatedProp getRelatedField(String queryInfo, SupportsReadOnlyReplicatedRecordType baseRecordType,
      RecordRelationshipService recordRelationshipService, AdsFilterService adsFilterService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, EvaluatedDefaultFiltersSupplier defaultFilters);

  /**
   * As {@link #getRelatedField}, filtered also by the designer's filter and by the designer's
   * criteria per relationship (relationship uuid to criteria).
   */
  Query.RelatedProp getRelatedFieldWithDesignerFilter(String queryInfo, Criteria designerFilter,
      Map<String, Criteria> relationshipUuidToDesignerCriteria, SupportsReadOnlyReplicatedRecordType baseRecordType,
      RecordRelationshipService recordRelationshipService, AdsFilterService adsFilterService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, EvaluatedDefaultFiltersSupplier defaultFilters,
      List<?> additionalFilters, List<?> additionalProjections);
}
