/*
 * Builds a RelatedProjection for records reached through a relationship. It requires a source
 * record type and a relationship, and validates criteria and sorts like the other builders. It
 * then passes the target type, limit, sorts, projections and related-property lists into the
 * projection. The target record type is not checked and may stay null.
 */
package com.torneno.record.query.builders;

import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.projection.RelatedProjection;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class RelatedProjectionBuilder extends RecordQueryBuilder<RelatedProjectionBuilder, RelatedProjection> {
  private ReadOnlyRecordRelationship relationship = null;
  private SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition = null;
  /**
   * Both related-property lists default to empty and are passed to the projection uncopied.
   */
  private List<ComplexRecordProjection> relatedPropsToQuery = new ArrayList<>();
  private List<ComplexRecordProjection> relatedPropsToHydrate = new ArrayList<>();
  private boolean hasNestedNToMRelationship = false;

  public RelatedProjectionBuilder(RecordQueryValidationService validationService) {
    super(validationService);
  }

  @Override
  public RelatedProjection build() {
    if (recordTypeDefinition == null) {
      throw new IllegalStateException("The recordTypeDefinition is required");
    }
    if (relationship == null) {
      throw new IllegalStateException("The relationship is required");
    }

    Criteria validatedCriteria = getValidatedCriteria();

    // Sorts are validated but passed as the same list object, while projections are copied, so
    // later changes to the sort list still reach the built projection.
    validationService.validateSortInfo(sortInfos);

    return new RelatedProjection(
        recordTypeDefinition,
        targetRecordTypeDefinition,
        relationship,
        ImmutableList.copyOf(projections),
        limit,
        sortInfos,
        validatedCriteria,
        projectionsCount,
        relatedPropsToQuery,
        relatedPropsToHydrate,
        hasNestedNToMRelationship);
  }

  public RelatedProjectionBuilder setTargetRecordTypeDefinition(
      SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition) {
    this.targetRecordTypeDefinition = targetRecordTypeDefinition;
    return this;
  }

  public RelatedProjectionBuilder setRelationship(ReadOnlyRecordRelationship relationship) {
    this.relationship = relationship;
    return this;
  }

  /**
   * Stores the given list itself, so later addSortInfo calls on this builder write into the
   * caller's list.
   */
  public RelatedProjectionBuilder setSortInfos(List<SortInfo> sortInfos) {
    this.sortInfos = sortInfos;
    return this;
  }

  /**
   * Overrides the inherited default of 10. There is no start index here, only a row limit.
   */
  public RelatedProjectionBuilder setLimit(int limit) {
    this.limit = limit;
    return this;
  }

  public RelatedProjectionBuilder setRelatedPropsToQuery(List<ComplexRecordProjection> relatedPropsToQuery) {
    this.relatedPropsToQuery = relatedPropsToQuery;
    return this;
  }

  public RelatedProjectionBuilder setRelatedPropsToHydrate(List<ComplexRecordProjection> relatedPropsToHydrate) {
    this.relatedPropsToHydrate = relatedPropsToHydrate;
    return this;
  }

  public RelatedProjectionBuilder setHasNestedNToMRelationship(boolean hasNestedNToMRelationship) {
    this.hasNestedNToMRelationship = hasNestedNToMRelationship;
    return this;
  }
}
