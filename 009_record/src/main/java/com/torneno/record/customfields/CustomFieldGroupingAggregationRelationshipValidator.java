/*
 * Rejects relationship info used in a grouping aggregation when its join fields are invalid or its
 * type is ONE_TO_MANY, and otherwise returns the same object unchanged. The join-field check runs
 * first, so a relationship that fails both checks reports the join error.
 */
package com.torneno.record.customfields;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.RecordRelationshipInfoValidator;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Validates that a relationship used in a grouping aggregation has valid join fields and is not ONE_TO_MANY.
 */
public class CustomFieldGroupingAggregationRelationshipValidator implements RecordRelationshipInfoValidator {
  /**
   * Used only in the one-to-many error message, while the join-field error names the relationship
   * instead.
   */
  private final String alias;

  public CustomFieldGroupingAggregationRelationshipValidator(String alias) {
    this.alias = alias;
  }

  @Override
  public RecordRelationshipInfo validate(RecordRelationshipInfo recordRelationshipInfo) {
    ReadOnlyRecordRelationship recordRelationship = recordRelationshipInfo.getRecordRelationship();

    if (!recordRelationshipInfo.hasValidJoinFields()) {
      throw new AppianRuntimeException(
          ErrorCode.QUERY_VALIDATOR_INVALID_RELATIONSHIP_JOIN_ON_SELECTION, recordRelationship.getRelationshipName());
    }

    if (RelationshipType.ONE_TO_MANY.equals(recordRelationship.getRelationshipType())) {
      throw new AppianRuntimeException(ErrorCode.GROUPING_ON_X_TO_MANY_RELATIONSHIP_NOT_SUPPORTED, alias);
    }

    return recordRelationshipInfo;
  }
}
