/*
 * Assembles a ComplexSyncedRecordQuery from builder state. Callers chain setters for record type,
 * projections, criteria, paging and sync options, then call build. build requires a record type,
 * validates criteria and sorts, folds start index, limit and sorts into one PagingInfo, and hands
 * all of it to the query along with the two injected services. buildWithoutValidations does the
 * same but skips validation.
 */
package com.torneno.record.query.builders;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.RecordQuerySource;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.ComplexSyncedRecordQuery;
import com.torneno.record.query.RecordInstanceConsumer;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.record.service.SyncedUserRecordService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComplexRecordQueryBuilder extends RecordQueryBuilder<ComplexRecordQueryBuilder, ComplexSyncedRecordQuery> {
  private final SupportsReplicatedRecordTypeResolver recordTypeResolver;
  private final SyncedUserRecordService syncedUserRecordService;

  /**
   * Start index of the first row, default 1. Only setPagingInfo changes it, and it goes into
   * PagingInfo with the inherited limit.
   */
  private int startIndex = 1;
  private boolean useUnpersistedRls = false;
  private RecordQuerySource recordQuerySource;
  private String queryUuid;
  private RecordInstanceConsumer recordInstanceConsumer;
  private Map<String, Object> topLevelOptions;
  private boolean fetchTotalCount;
  private boolean isExportToParquet;

  public ComplexRecordQueryBuilder(
      RecordQueryValidationService validationService,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      SyncedUserRecordService syncedUserRecordService) {
    super(validationService);
    this.recordTypeResolver = recordTypeResolver;
    this.syncedUserRecordService = syncedUserRecordService;
  }

  /**
   * Unlike the other setters this returns nothing, so it cannot sit in a setter chain.
   */
  public void setToParquet(boolean exportToParquet) {
    isExportToParquet = exportToParquet;
  }

  @Override
  public ComplexSyncedRecordQuery build() {

    if (recordTypeDefinition == null) {
      throw new IllegalStateException("The recordTypeDefinition is required");
    }

    // Criteria are validated before sorts, so a criteria failure is raised first. The validated
    // result, not the raw field, goes into the query.
    Criteria validatedCriteria = getValidatedCriteria();

    validationService.validateSortInfo(sortInfos);
    PagingInfo pagingInfo = new PagingInfo(startIndex, limit, sortInfos);

    // Projections are copied into an immutable list here, so later changes to the builder's list
    // do not reach the built query.
    return new ComplexSyncedRecordQuery(
        recordTypeDefinition,
        ImmutableList.copyOf(projections),
        projectionsCount,
        pagingInfo,
        validatedCriteria,
        recordTypeResolver,
        useUnpersistedRls,
        recordQuerySource,
        syncedUserRecordService,
        queryUuid,
        recordInstanceConsumer,
        topLevelOptions,
        fetchTotalCount,
        isExportToParquet);
  }

  /**
   * Same assembly as build, but the raw criteria field and the sort list go in without passing
   * through the validation service. Only the record type check remains.
   */
  public ComplexSyncedRecordQuery buildWithoutValidations() {

    if (recordTypeDefinition == null) {
      throw new IllegalStateException("The recordTypeDefinition is required");
    }

    PagingInfo pagingInfo = new PagingInfo(startIndex, limit, sortInfos);

    return new ComplexSyncedRecordQuery(
        recordTypeDefinition,
        ImmutableList.copyOf(projections),
        projectionsCount,
        pagingInfo,
        criteria,
        recordTypeResolver,
        useUnpersistedRls,
        recordQuerySource,
        syncedUserRecordService,
        queryUuid,
        recordInstanceConsumer,
        topLevelOptions,
        fetchTotalCount,
        isExportToParquet);
  }

  /**
   * Overwrites start index, limit and sorts, dropping any sorts added before. The sorts are copied
   * into a new list, so later addSortInfo calls leave the given paging info untouched.
   */
  public ComplexRecordQueryBuilder setPagingInfo(PagingInfo pagingInfo) {
    this.startIndex = pagingInfo.getStartIndex();
    this.limit = pagingInfo.getBatchSize();
    this.sortInfos = new ArrayList<>(pagingInfo.getSort());

    return this;
  }

  public ComplexRecordQueryBuilder setUseUnpersistedRls(boolean useUnpersistedRls) {
    this.useUnpersistedRls = useUnpersistedRls;
    return this;
  }

  public ComplexRecordQueryBuilder setRecordQuerySource(RecordQuerySource recordQuerySource) {
    this.recordQuerySource = recordQuerySource;
    return this;
  }

  public ComplexRecordQueryBuilder setQueryUuid(String queryUuid) {
    this.queryUuid = queryUuid;
    return this;
  }

  public ComplexRecordQueryBuilder setRecordInstanceConsumer(RecordInstanceConsumer recordInstanceConsumer) {
    this.recordInstanceConsumer = recordInstanceConsumer;
    return this;
  }

  public ComplexRecordQueryBuilder setTopLevelOptions(Map<String, Object> topLevelOptions) {
    this.topLevelOptions = topLevelOptions;
    return this;
  }

  public ComplexRecordQueryBuilder setFetchTotalCount(boolean fetchTotalCount) {
    this.fetchTotalCount = fetchTotalCount;
    return this;
  }

  /**
   * Returns the live list, so changes to it alter what the next build uses.
   */
  public List<SortInfo> getSortInfos() {
    return sortInfos;
  }
}
