/*
 * Extends the grouping aggregation with the relationship path needed to reach the grouped field
 * through related records. It reports that path to code that handles related field references.
 * Both constructors mirror the parent's and add only the path. Equality adds the path to the
 * parent's field, alias and function checks.
 */
package com.torneno.record.query.projection;

import com.torneno.common.query.GroupingFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.SupportsRelatedFieldReferences;

import java.util.List;
import java.util.Objects;

/**
 * Used in cases where the resolution of the related record is necessary to resolve the
 * underlying record field, for example, a group by functional value like grouping
 * a list of data points based on the year in which the employee was hired.
 */
public class RelatedGroupingAggregation extends GroupingAggregation implements SupportsRelatedFieldReferences {

  private final List<RecordRelationshipInfo> resolvedRelationshipInfoPath;

  public RelatedGroupingAggregation(
      String fieldUuid,
      Type returnType,
      String alias,
      List<RecordRelationshipInfo> resolvedRelationshipInfoPath) {
    super(fieldUuid, returnType, alias);
    // The path list is stored as given and returned unchanged by getRecordRelationshipInfoList.
    this.resolvedRelationshipInfoPath = resolvedRelationshipInfoPath;
  }

  public RelatedGroupingAggregation(
      String fieldUuid,
      GroupingFunction groupingFunction,
      String alias,
      List<RecordRelationshipInfo> resolvedRelationshipInfoPath) {
    super(fieldUuid, groupingFunction, alias);
    this.resolvedRelationshipInfoPath = resolvedRelationshipInfoPath;
  }

  @Override
  public List<RecordRelationshipInfo> getRecordRelationshipInfoList() {
    return this.resolvedRelationshipInfoPath;
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }

    if (object == null || getClass() != object.getClass()) {
      // The exact-class check means a plain grouping aggregation never equals a related one, even
      // when field and alias match.
      return false;
    }

    RelatedGroupingAggregation other = (RelatedGroupingAggregation) object;
    // Return type stays out of equality, as in the parent; with the first constructor the function
    // is null and matches only another null.
    return Objects.equals(this.getField(), other.getField())
        && Objects.equals(this.getAlias(), other.getAlias())
        && Objects.equals(this.getAggregationFunction(), other.getAggregationFunction())
        && Objects.equals(this.getRecordRelationshipInfoList(), other.getRecordRelationshipInfoList());
  }

  @Override
  public int hashCode() {
    return
        Objects.hash(
            this.getField(),
            this.getAlias(),
            this.getAggregationFunction(),
            this.getRecordRelationshipInfoList()
        );
  }
}
