/*
 * Fluent builder contract for event configurations. Each setter fills one property of the
 * ReadOnlyRecordEventsCfg set: the base, event, event-type, reply and subscriber record types,
 * their relationships and field uuids, plus the comment event type and common-events flag. Then
 * build() produces the configuration. Setters return the raw builder type, so once a setter is
 * chained, the final build() is seen as returning RecordEventsCfg rather than T.
 */
package com.torneno.record.entities;

import com.torneno.record.recordevents.RecordEventsCfg;

public interface RecordEventsCfgBuilder<T extends RecordEventsCfg> {
  RecordEventsCfgBuilder id(Long id);

  RecordEventsCfgBuilder uuid(String uuid);

  RecordEventsCfgBuilder baseRecordTypeUuid(String baseRecordTypeUuid);

  RecordEventsCfgBuilder eventRelationshipUuid(String eventRelationshipUuid);

  RecordEventsCfgBuilder eventTypeRelationshipUuid(String eventTypeRelationshipUuid);

  RecordEventsCfgBuilder eventRecordTypeUuid(String eventRecordTypeUuid);

  RecordEventsCfgBuilder eventTypeRecordTypeUuid(String eventTypeRecordTypeUuid);

  RecordEventsCfgBuilder eventTimestampFieldUuid(String eventTimestampFieldUuid);

  RecordEventsCfgBuilder eventUserFieldUuid(String eventUserFieldUuid);

  RecordEventsCfgBuilder eventTypeValueFieldUuid(String eventTypeValueFieldUuid);

  /**
   * Takes a primitive, so the flag can never be passed as null, unlike commentEventTypeId below,
   * whose Integer parameter allows null.
   */
  RecordEventsCfgBuilder generateCommonEvents(boolean generateCommonEvents);

  RecordEventsCfgBuilder eventAutomationIdentifierFieldUuid(String eventAutomationIdentifierFieldUuid);

  RecordEventsCfgBuilder eventCommentFieldUuid(String eventCommentFieldUuid);

  RecordEventsCfgBuilder commentEventTypeId(Integer commentEventTypeId);

  RecordEventsCfgBuilder eventReplyRecordTypeUuid(String eventReplyRecordTypeUuid);

  RecordEventsCfgBuilder eventReplyRelationshipUuid(String eventReplyRelationshipUuid);

  RecordEventsCfgBuilder eventReplyUserFieldUuid(String eventReplyUserFieldUuid);

  RecordEventsCfgBuilder eventReplyCommentFieldUuid(String eventReplyCommentFieldUuid);

  RecordEventsCfgBuilder eventReplyTimestampFieldUuid(String eventReplyTimestampFieldUuid);

  RecordEventsCfgBuilder subscriberRecordTypeUuid(String subscriberRecordTypeUuid);

  RecordEventsCfgBuilder subscriberRelationshipUuid(String subscriberRelationshipUuid);

  RecordEventsCfgBuilder subscriberUserFieldUuid(String subscriberUserFieldUuid);

  /**
   * Returns the configured instance; the contract names no required setters and no call order, so
   * which values may stay unset is left to the implementation.
   */
  T build();
}
