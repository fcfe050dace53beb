/*
 * Carries a query against a synced record type, including its projections, paging, criteria, type
 * resolver and execution options, and is produced by ComplexRecordQueryBuilder. Apart from the
 * record type definition, which can be replaced through its setter, every field is set once in the
 * constructor. Its derived checks all inspect the projection list: whether the record identifier
 * is selected, and whether the query aggregates, groups or selects plain fields.
 */
package com.torneno.record.query;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.RecordQuerySource;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.builders.ComplexRecordQueryBuilder;
import com.torneno.record.query.projection.GroupingAggregation;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.record.service.SyncedUserRecordService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class ComplexSyncedRecordQuery implements SupportsRelatedRecordQuery {

  /**
   * Left non-final so setRecordTypeDefinition can swap it after construction;
   * isRecordIdInProjection reads the current value each time it is called.
   */
  private SupportsReadOnlyReplicatedRecordType recordTypeDefinition;

  private final ImmutableList<ComplexRecordProjection> projections;
  private final PagingInfo pagingInfo;
  private final Criteria criteria;
  /**
   * Supplied by the caller and not derived from the projection list here.
   * isAggregationQueryWithoutGroupings treats zero as "no projections".
   */
  private final int projectionsCount;
  private final SupportsReplicatedRecordTypeResolver recordTypeResolver;
  private final boolean useUnpersistedRls;
  private final RecordQuerySource recordQuerySource;
  private final SyncedUserRecordService syncedUserRecordService;
  private final String queryUuid;
  private final RecordInstanceConsumer recordInstanceConsumer;
  private final Map<String, Object> topLevelOptions;
  private final boolean fetchTotalCount;
  private final boolean isExportToParquet;


  public ComplexSyncedRecordQuery(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ImmutableList<ComplexRecordProjection> projections,
      int projectionsCount, PagingInfo pagingInfo,
      Criteria criteria,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      boolean useUnpersistedRls,
      RecordQuerySource recordQuerySource,
      SyncedUserRecordService syncedUserRecordService,
      String queryUuid,
      RecordInstanceConsumer recordInstanceConsumer,
      Map<String, Object> topLevelOptions,
      boolean fetchTotalCount,
      boolean isExportToParquet) {
    this.recordTypeDefinition = recordTypeDefinition;
    this.projections = projections;
    this.projectionsCount = projectionsCount;
    this.pagingInfo = pagingInfo;
    this.criteria = criteria;
    this.recordTypeResolver = recordTypeResolver;
    this.useUnpersistedRls = useUnpersistedRls;
    this.recordQuerySource = recordQuerySource;
    this.syncedUserRecordService = syncedUserRecordService;
    this.queryUuid = queryUuid;
    this.recordInstanceConsumer = recordInstanceConsumer;
    this.topLevelOptions = topLevelOptions;
    this.fetchTotalCount = fetchTotalCount;
    this.isExportToParquet = isExportToParquet;
  }

  /**
   * The builder receives the validation service, resolver and synced user record service it needs
   * to assemble and check a query.
   */
  public static ComplexRecordQueryBuilder builder(RecordQueryValidationService validationService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver, SyncedUserRecordService syncedUserRecordService) {
    return new ComplexRecordQueryBuilder(validationService, recordTypeResolver, syncedUserRecordService);
  }

  @Override
  public SupportsReadOnlyReplicatedRecordType getRecordTypeDefinition() {
    return recordTypeDefinition;
  }

  public void setRecordTypeDefinition(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    this.recordTypeDefinition = recordTypeDefinition;
  }

  @Override
  public List<ComplexRecordProjection> getProjections() {
    return projections;
  }

  public int getProjectionsCount() {
    return projectionsCount;
  }

  @Override
  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  @Override
  public Criteria getCriteria() {
    return criteria;
  }

  public boolean isRecordIdInProjection() {
    String identifierUuid;

    // A synced user record type is identified by its username field, and any other type by its
    // record id source field. The chosen uuid must equal a projection name exactly for this to
    // return true.
    if (syncedUserRecordService.isSyncedUserRecordType(recordTypeDefinition)) {
      identifierUuid = syncedUserRecordService.getUsernameFieldUuid();
    } else {
      identifierUuid = recordTypeDefinition.getRecordIdSourceField().getUuid();
    }

    return projections.stream()
        .anyMatch(projection -> projection.getProjectionName().equals(identifierUuid));
  }

  public boolean hasAggregation() {
    // An empty projection list gives false here and in hasGrouping and hasSelection.
    return projections.stream()
        .anyMatch(ComplexRecordProjection::isAggregation);
  }

  public boolean hasGrouping() {
    // Grouping is detected by projection class, not by a flag, so only GroupingAggregation
    // instances count.
    return projections.stream().anyMatch(GroupingAggregation.class::isInstance);
  }

  public boolean hasSelection() {
    // True when any projection is a plain field selection. A query can report both selection and
    // aggregation when it mixes the two.
    return projections.stream().anyMatch(projection -> !projection.isAggregation());
  }

  @Override
  public boolean fetchTotalCount() {
    return fetchTotalCount;
  }

  /**
   * Synced query fields are ADS fields, so field references are supported.
   */
  public boolean supportsFieldReferences() {
    return true;
  }

  @Override
  public SupportsReplicatedRecordTypeResolver getRecordTypeResolver() {
    return recordTypeResolver;
  }

  @Override
  public boolean useUnpersistedRls() {
    return useUnpersistedRls;
  }

  @Override
  public RecordQuerySource getRecordQuerySource() {
    return recordQuerySource;
  }

  public boolean isAggregationQueryWithoutGroupings() {
    // The null and zero checks return false before the projections are streamed. Example: a single
    // SUM projection with no GroupingAggregation gives true, while adding one grouping gives
    // false.
    if (projections == null || projectionsCount == 0) {
      return false;
    }

    return hasAggregation() && !hasGrouping();
  }

  @Override
  public String getQueryUuid() {
    return queryUuid;
  }

  @Override
  public RecordInstanceConsumer getRecordInstanceConsumer() {
    return recordInstanceConsumer;
  }

  @Override
  public Map<String, Object> getTopLevelOptions() {
    return topLevelOptions;
  }

  @Override
  public SyncedUserRecordService getSyncedRecordService() {
    return syncedUserRecordService;
  }

  public boolean isExportToParquet() {
    return isExportToParquet;
  }
}
