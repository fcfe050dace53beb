/*
 * Checks only a relationship's join fields, throwing with the relationship name when they are
 * invalid and otherwise returning the same info unchanged. Unlike the grouping validator, it
 * accepts any relationship type.
 */
package com.torneno.record.customfields;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.RecordRelationshipInfoValidator;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class RecordRelationshipJoinFieldsValidator implements RecordRelationshipInfoValidator {
  @Override
  public RecordRelationshipInfo validate(RecordRelationshipInfo recordRelationshipInfo) {
    if (!recordRelationshipInfo.hasValidJoinFields()) {
      throw new AppianRuntimeException(
          ErrorCode.QUERY_VALIDATOR_INVALID_RELATIONSHIP_JOIN_ON_SELECTION,
          recordRelationshipInfo.getRecordRelationship().getRelationshipName()
      );
    }
    return recordRelationshipInfo;
  }
}
