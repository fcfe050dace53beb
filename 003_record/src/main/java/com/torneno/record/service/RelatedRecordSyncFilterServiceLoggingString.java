/*
 * Lists the fixed messages this service may log as non-sensitive text. Each %s is filled with a
 * UUID, in the order the logging call passes them.
 */
package com.torneno.record.service;

import com.torneno.record.logging.AllowedLoggingString;

enum RelatedRecordSyncFilterServiceLoggingString implements AllowedLoggingString {
  /**
   * Takes the related record type UUID first and the UUID of the record source being synced
   * second.
   */
  INVALID_SYNC("Invalid sync for RelatedRecordType[uuid=%s] used in the related record sync filter for RecordType[uuid=%s]"),
  REFERENCED_FIELD_NOT_FOUND("RecordField[uuid=%s] referenced in the related record sync filter not found on the RelatedRecordType[uuid=%s]"),
  RELATIONSHIP_NOT_FOUND("The relationship[uuid=%s] used in the sync filter for RecordType[uuid=%s] was not found on the record type"),
  RECORD_FIELD_IN_FILTER_EXPRESSION_NOT_FOUND("The RecordField[uuid=%s] used in the sync filter expression was not found on the RecordType[uuid=%s]"),
  /**
   * Shared by the missing-field failure and the Extra Long Text failure, so its wording covers
   * both.
   */
  RECORD_FIELD_IN_RELATED_RECORD_SYNC_FILTER_NOT_FOUND("RecordField[uuid=%s] referenced in the related record sync filter is either not found or of type Extra Long Text on the RelatedRecordType[uuid=%s]");

  private final String logMessage;

  RelatedRecordSyncFilterServiceLoggingString(String logMessage){this.logMessage = logMessage;}

  @Override
  public String getNonSensitiveLogMessage() {
    return logMessage;
  }
}
