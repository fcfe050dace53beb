/*
 * Validates one relationship info, returning a relationship info rather than a boolean.
 */
package com.torneno.record.query;

import com.torneno.record.domain.RecordRelationshipInfo;

public interface RecordRelationshipInfoValidator {
  RecordRelationshipInfo validate(RecordRelationshipInfo relationshipInfo);
}
