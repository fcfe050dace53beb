/*
 * Rejects, at query time, a relationship whose join fields are invalid by throwing a runtime
 * exception with the invalid-join error code and the relationship name. Otherwise it returns the
 * same info unchanged, so callers can validate inline.
 */
package com.torneno.record.customfields;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.RecordRelationshipInfoValidator;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class QueryTimeCustomFieldRelationshipValidator implements RecordRelationshipInfoValidator {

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
