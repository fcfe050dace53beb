/*
 * Extends the measurement aggregation with the relationship path that leads to the measured field
 * on related records. It keeps the parent's return-type rules and filters. The shorter constructor
 * supplies an empty filter list, and equality adds the path to the parent's checks.
 */
package com.torneno.record.query.projection;

import com.torneno.common.query.AggregationFilter;
import com.torneno.common.query.AggregationFunction;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.SupportsRelatedFieldReferences;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Used in cases where the resolution of the related record is necessary to resolve the
 * underlying record field, for example, in computing averages for a certain type
 * on the outer record's related child records.
 */
public class RelatedMeasurementAggregation extends MeasurementAggregation implements SupportsRelatedFieldReferences {

  private final List<RecordRelationshipInfo> resolvedRelationshipInfoPath;


  public RelatedMeasurementAggregation(
      String fieldUuid,
      String fieldType,
      AggregationFunction aggregationFunction,
      String alias,
      List<RecordRelationshipInfo> resolvedRelationshipInfoPath) {
    // The filter list defaults to empty rather than null.
    this(fieldUuid, fieldType, aggregationFunction, alias, resolvedRelationshipInfoPath, Collections.emptyList());
  }

  public RelatedMeasurementAggregation(
      String fieldUuid,
      String fieldType,
      AggregationFunction aggregationFunction,
      String alias,
      List<RecordRelationshipInfo> resolvedRelationshipInfoPath,
      List<AggregationFilter> filters) {
    // The parent derives the return type here, so a null function throws before the path is
    // stored.
    super(fieldUuid, fieldType, aggregationFunction, alias, filters);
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
      // Exact class match, so an instance never equals a plain measurement aggregation.
      return false;
    }

    RelatedMeasurementAggregation other = (RelatedMeasurementAggregation) object;

    // Filters take part in equality but not in the hash below. Objects equal here still hash
    // alike, while ones differing only by filters share a hash.
    return Objects.equals(this.getField(), other.getField())
        && Objects.equals(this.getAlias(), other.getAlias())
        && Objects.equals(this.getAggregationFunction(), other.getAggregationFunction())
        && Objects.equals(resolvedRelationshipInfoPath, other.resolvedRelationshipInfoPath)
        && Objects.equals(filters, other.filters);
  }

  @Override
  public int hashCode() {
    // The hash covers field, alias, function and path only.
    return
        Objects.hash(
            this.getField(),
            this.getAlias(),
            this.getAggregationFunction(),
            resolvedRelationshipInfoPath
        );
  }
}
