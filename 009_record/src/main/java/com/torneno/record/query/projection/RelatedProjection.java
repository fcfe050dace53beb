/*
 * Describes a related-record projection: a relationship from a source record type to a target
 * record type. It also holds the nested projections, limit, sorts and criteria that shape the
 * query run for that relationship. All values are fixed at construction, where the projection type
 * becomes the proxy type of the target record type. A builder is also available from the static
 * factory. The class gathers relationship paths from its nested projections and appends its own
 * hop, so callers get every relationship the nested fields need. The relationship's name serves as
 * the projection name.
 */
package com.torneno.record.query.projection;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.SupportsRelatedFieldReferences;
import com.torneno.record.query.builders.RelatedProjectionBuilder;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Contains projections and other parameters which are used to generated secondary queries to hydrate the model.
 * For each RelatedProjection in a queryRecord request, a secondary queryRecord will be made to query the fields
 * in the nested projections list.
 */
public class RelatedProjection implements ComplexRecordProjection, SupportsRelatedFieldReferences {

  /**
   * Public default limits for one-to-many queries; this class does not apply them itself and
   * stores whatever limit its caller passes.
   */
  public static final int ONE_TO_MANY_QUERY_LIMIT_QRT_DEFAULT = 10;
  public static final int ONE_TO_MANY_QUERY_LIMIT_QRBI_DEFAULT = 100;
  public static final int ONE_TO_MANY_QUERY_LIMIT_RV_RECORD_DEFAULT = 100;

  private final SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition;
  private final SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition;
  private final ReadOnlyRecordRelationship recordRelationship;
  /**
   * Set once from the target type's identifier and returned by both getType and getProjectionType.
   */
  private final Type type;
  private final List<ComplexRecordProjection> nestedProjections;
  private final int limit;
  private final List<SortInfo> sortInfos;
  private final Criteria criteria;
  /**
   * Taken as given; it is not computed from the nested projection list here.
   */
  private final int nestedProjectionsCount;
  private final List<ComplexRecordProjection> relatedPropsToQuery;
  private final List<ComplexRecordProjection> relatedPropsToHydrate;
  private final boolean hasNestedNToMRelationship;

  public RelatedProjection(
      SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition,
      SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
      ReadOnlyRecordRelationship recordRelationship,
      List<ComplexRecordProjection> projections,
      int limit,
      List<SortInfo> sortInfos,
      Criteria criteria,
      int nestedProjectionsCount,
      List<ComplexRecordProjection> relatedPropsToQuery,
      List<ComplexRecordProjection> relatedPropsToHydrate,
      boolean hasNestedNToMRelationship) {
    this.sourceRecordTypeDefinition = sourceRecordTypeDefinition;
    this.targetRecordTypeDefinition = targetRecordTypeDefinition;
    this.recordRelationship = recordRelationship;
    // The target definition must be non-null, since its identifier is read during construction.
    this.type = RecordProxyDatatypeUtils.getProxyType(targetRecordTypeDefinition.getUuid());
    this.nestedProjections = projections;
    this.limit = limit;
    this.sortInfos = sortInfos;
    this.criteria = criteria;
    this.nestedProjectionsCount = nestedProjectionsCount;
    this.relatedPropsToQuery = relatedPropsToQuery;
    this.relatedPropsToHydrate = relatedPropsToHydrate;
    this.hasNestedNToMRelationship = hasNestedNToMRelationship;
  }

  /**
   * Hands the validation service to a new builder; nothing in this class uses the service
   * directly.
   */
  public static RelatedProjectionBuilder builder(RecordQueryValidationService validationService) {
    return new RelatedProjectionBuilder(validationService);
  }

  @Override
  public List<RecordRelationshipInfo> getRecordRelationshipInfoList() {
    // Only nested projections that carry related references contribute, and their paths are
    // flattened in the order of the nested list.
    List<RecordRelationshipInfo> recordRelationshipInfos = this.nestedProjections
        .stream()
        .filter(projection -> projection instanceof SupportsRelatedFieldReferences)
        .map(projection -> ((SupportsRelatedFieldReferences) projection).getRecordRelationshipInfoList())
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
    // This projection's own hop goes last, after all nested paths. For example, a projection from
    // A to B that holds a nested projection with path [B to C] yields [B to C, A to B].
    recordRelationshipInfos.add(
        new RecordRelationshipInfo(
            this.sourceRecordTypeDefinition,
            this.targetRecordTypeDefinition,
            this.recordRelationship,
            null
        )
    );
    return recordRelationshipInfos;
  }

  public ReadOnlyRecordRelationship getRecordRelationship() {
    return this.recordRelationship;
  }

  public SupportsReadOnlyReplicatedRecordType getSourceRecordTypeDefinition() {
    return this.sourceRecordTypeDefinition;
  }

  public SupportsReadOnlyReplicatedRecordType getTargetRecordTypeDefinition() {
    return this.targetRecordTypeDefinition;
  }

  public Type getType() {
    return this.type;
  }

  public List<SortInfo> getSortInfos() {
    return this.sortInfos;
  }

  public List<ComplexRecordProjection> getNestedProjections() {
    return this.nestedProjections;
  }

  @Override
  public String getProjectionName() {
    // The relationship's name, not a field identifier, names this projection.
    return this.recordRelationship.getRelationshipName();
  }

  @Override
  public Type getProjectionType() {
    return this.type;
  }

  public Criteria getCriteria() {
    return this.criteria;
  }

  public int getLimit() {
    return this.limit;
  }

  public int getNestedProjectionsCount() {
    return nestedProjectionsCount;
  }

  public List<ComplexRecordProjection> getRelatedPropsToQuery() {
    return relatedPropsToQuery;
  }

  public List<ComplexRecordProjection> getRelatedPropsToHydrate() {
    return relatedPropsToHydrate;
  }

  public boolean hasNestedNToMRelationship() {
    return hasNestedNToMRelationship;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    RelatedProjection that = (RelatedProjection) o;
    // The source record type is left out of equality and hashing, so two projections that differ
    // only in source type compare equal.
    return limit == that.limit
           && nestedProjectionsCount == that.nestedProjectionsCount
           && Objects.equals(targetRecordTypeDefinition, that.targetRecordTypeDefinition)
           && Objects.equals(recordRelationship, that.recordRelationship) && Objects.equals(type, that.type)
           && Objects.equals(nestedProjections, that.nestedProjections)
           && Objects.equals(sortInfos, that.sortInfos) && Objects.equals(criteria, that.criteria)
           && Objects.equals(relatedPropsToQuery, that.relatedPropsToQuery)
           && Objects.equals(relatedPropsToHydrate, that.relatedPropsToHydrate)
           && Objects.equals(hasNestedNToMRelationship, that.hasNestedNToMRelationship);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal projections hash alike.
    return Objects.hash(targetRecordTypeDefinition, recordRelationship, type, nestedProjections, limit, sortInfos, criteria, nestedProjectionsCount, relatedPropsToQuery, relatedPropsToHydrate, hasNestedNToMRelationship);
  }

  @Override
  public String toString() {
    // Reflection includes every field, nested projections and definitions among them, so the
    // string grows with the depth of nesting.
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
