/*
 * Holds the state shared by the record query builders (record type, projections, criteria, limit
 * and sorts) and offers chained setters that return the concrete subclass type. Subclasses
 * therefore only add their own fields and a build method. Criteria can be replaced outright with
 * setCriteria or combined with the current criteria through and or or.
 */
package com.torneno.record.query.builders;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.CriteriaService;
import com.torneno.common.query.GenericQuery;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * U is the concrete builder type. Each unchecked cast to U holds because subclasses declare
 * themselves as U, as both builders here do.
 */
public abstract class RecordQueryBuilder<U extends RecordQueryBuilder<U, T>, T> {
  protected SupportsReadOnlyReplicatedRecordType recordTypeDefinition = null;
  /**
   * addProjection and addProjections write into whatever list setProjections last stored, so a
   * list passed in is shared with the builder.
   */
  protected List<ComplexRecordProjection> projections = new ArrayList<>(0);
  protected int projectionsCount = 0;
  protected Criteria criteria = null;
  /**
   * Default row limit of 10 when no paging or limit is set.
   */
  protected int limit = 10;
  protected List<SortInfo> sortInfos = new ArrayList<>();
  protected final CriteriaService criteriaService = new CriteriaService();
  protected final RecordQueryValidationService validationService;

  protected RecordQueryBuilder(RecordQueryValidationService validationService) {
    this.validationService = validationService;
  }

  /**
   * Validates criteria and sortInfos and returns the parameter holder built from the whole builder state.
   * @return parameter holder
   */
  public abstract T build();

  @SuppressWarnings("unchecked")
  public U setRecordTypeDefinition(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    this.recordTypeDefinition = recordTypeDefinition;
    return (U) this;
  }

  @SuppressWarnings("unchecked")
  public U setProjections(List<ComplexRecordProjection> projections) {
    this.projections = projections;
    return (U) this;
  }

  @SuppressWarnings("unchecked")
  public U setProjectionsCount(int projectionsCount) {
    this.projectionsCount = projectionsCount;
    return (U) this;
  }

  @SuppressWarnings("unchecked")
  public U addProjection(ComplexRecordProjection projection) {
    this.projections.add(projection);
    return (U) this;
  }

  @SuppressWarnings("unchecked")
  public U addProjections(List<ComplexRecordProjection> projections) {
    this.projections.addAll(projections);
    return (U) this;
  }

  @SuppressWarnings("unchecked")
  public U setCriteria(Criteria... criteria) {
    if (ArrayUtils.isNotEmpty(criteria)) {
      if (criteria.length > 1) {
        this.criteria = GenericQuery.GenericBuilder.LogicalOp.and(criteria);
      } else {
        this.criteria = criteria[0];
      }
    }
    return (U) this;
  }

  @SuppressWarnings("unchecked")
  public U and(Criteria... criteria) {
    // The current criteria are merged with the new ones by the criteria service. A non-empty
    // result becomes one AND node, and an empty result leaves criteria unchanged.
    List<Criteria> conditions = criteriaService.mergeNonNullCriteria(this.criteria, criteria);
    if (!conditions.isEmpty()) {
      this.criteria = GenericQuery.GenericBuilder.LogicalOp.and(conditions);
    }
    return (U) this;
  }

  @SuppressWarnings("unchecked")
  public U or(Criteria... criteria) {
    List<Criteria> conditions = criteriaService.mergeNonNullCriteria(this.criteria, criteria);
    if (!conditions.isEmpty()) {
      this.criteria = GenericQuery.GenericBuilder.LogicalOp.or(conditions);
    }
    return (U) this;
  }

  public void addSortInfo(SortInfo sortInfo) {
    this.sortInfos.add(sortInfo);
  }

  public void addSortInfos(List<SortInfo> sortInfos) {
    this.sortInfos.addAll(sortInfos);
  }

  protected Criteria getValidatedCriteria() {
    return validationService.getValidatedCriteria(this.criteria);
  }
}
