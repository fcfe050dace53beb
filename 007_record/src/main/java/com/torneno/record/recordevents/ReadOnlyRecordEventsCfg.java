/*
 * Read-only view of event settings for a base record type, all given as uuid strings except the id
 * and two values. It names the event and event-type record types and the relationships joining
 * them, and the fields for event type value, user, timestamp, automation identifier and comment.
 * It also names the reply and subscriber record types with their relationships and fields. The two
 * exceptions are a primitive common-events flag and a nullable Integer comment event type id.
 */
package com.torneno.record.recordevents;

public interface ReadOnlyRecordEventsCfg {

  Long getId();

  String getUuid();

  String getBaseRecordTypeUuid();

  String getEventRecordTypeUuid();

  String getEventTypeRecordTypeUuid();

  String getEventRelationshipUuid();

  String getEventTypeRelationshipUuid();

  String getEventTypeValueFieldUuid();

  String getEventUserFieldUuid();

  String getEventTimestampFieldUuid();

  boolean getGenerateCommonEvents();

  String getEventAutomationIdentifierFieldUuid();

  String getEventCommentFieldUuid();

  Integer getCommentEventTypeId();

  String getEventReplyRecordTypeUuid();

  String getEventReplyRelationshipUuid();

  String getEventReplyUserFieldUuid();

  String getEventReplyCommentFieldUuid();

  String getEventReplyTimestampFieldUuid();

  String getSubscriberRecordTypeUuid();

  String getSubscriberRelationshipUuid();

  String getSubscriberUserFieldUuid();
}
