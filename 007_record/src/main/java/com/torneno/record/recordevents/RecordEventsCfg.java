/*
 * Mutable form of ReadOnlyRecordEventsCfg, pairing every getter there with a setter, and the upper
 * bound of what RecordEventsCfgBuilder builds. Record types, relationships and fields are set by
 * uuid string only, so this config refers to them without holding the objects themselves.
 * commentEventTypeId takes an Integer and can be set to null, while generateCommonEvents takes a
 * primitive and so is always true or false. Setters here return void, so chained configuration
 * goes through the builder instead.
 */
package com.torneno.record.recordevents;

public interface RecordEventsCfg extends ReadOnlyRecordEventsCfg {
  void setId(Long id);

  void setUuid(String uuid);

  void setBaseRecordTypeUuid(String baseRecordTypeUuid);

  void setEventRecordTypeUuid(String eventRecordTypeUuid);

  void setEventTypeRecordTypeUuid(String eventTypeRecordTypeUuid);

  void setEventRelationshipUuid(String eventRelationshipUuid);

  void setEventTypeRelationshipUuid(String eventTypeRelationshipUuid);

  void setEventTypeValueFieldUuid(String eventTypeValueFieldUuid);

  void setEventTimestampFieldUuid(String eventTimestampFieldUuid);

  void setEventUserFieldUuid(String eventUserFieldUuid);

  void setGenerateCommonEvents(boolean generateCommonEvents);

  void setEventAutomationIdentifierFieldUuid(String eventAutomationIdentifierFieldUuid);

  void setEventCommentFieldUuid(String eventCommentFieldUuid);

  void setCommentEventTypeId(Integer commentEventTypeId);

  void setEventReplyRecordTypeUuid(String eventReplyRecordTypeUuid);

  void setEventReplyRelationshipUuid(String eventReplyRelationshipUuid);

  void setEventReplyUserFieldUuid(String eventReplyUserFieldUuid);

  void setEventReplyCommentFieldUuid(String eventReplyCommentFieldUuid);

  void setEventReplyTimestampFieldUuid(String eventReplyTimestampFieldUuid);

  void setSubscriberRecordTypeUuid(String subscriberRecordTypeUuid);

  void setSubscriberRelationshipUuid(String subscriberRelationshipUuid);

  void setSubscriberUserFieldUuid(String subscriberUserFieldUuid);
}
