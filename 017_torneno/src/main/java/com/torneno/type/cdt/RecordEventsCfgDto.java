/*
 * Carries a record type's record events settings as a mutable bean of twenty-two properties. Most
 * are uuid strings that point at record types, relationships and fields; the rest are a Long id,
 * an Integer id and one flag. Callers fill it through the setters in any order, and none of the
 * setters checks its argument. The inherited toTypedValue then converts the bean under the
 * RecordEventsCfgDto name held in QNAME.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** The record events configuration of a record type. */
@XmlType(name = "RecordEventsCfgDto")
public class RecordEventsCfgDto extends GeneratedCdt {
  /**
   * Uses the same local name as the XmlType annotation and is returned by dataTypeName, so the
   * bean and its data type are named alike.
   */
  public static final QName QNAME = new QName(Type.NAMESPACE, "RecordEventsCfgDto");

  /**
   * Boxed, so a configuration that has no id yet can leave it null; every other reference-typed
   * property likewise starts null until it is set.
   */
  private Long id;
  private String uuid;
  /**
   * Each uuid property is kept as a plain string; nothing in this class checks its form or that it
   * names an existing object.
   */
  private String baseRecordTypeUuid;
  private String eventRecordTypeUuid;
  private String eventTypeRecordTypeUuid;
  private String eventRelationshipUuid;
  private String eventTypeRelationshipUuid;
  private String timestampFieldUuid;
  private String userFieldUuid;
  private String eventTypeFieldUuid;
  /**
   * The only primitive property: it starts false and can never be null, unlike the boxed and
   * string properties around it.
   */
  private boolean generateCommonEvents;
  private String eventAutomationIdentifierFieldUuid;
  private String eventCommentFieldUuid;
  /**
   * An Integer, unlike the Long id, so it has the narrower int range; it may also be null.
   */
  private Integer commentEventTypeId;
  /**
   * The five eventReply properties mirror the event record type, relationship, user, comment and
   * timestamp properties above by name, and each holds its own value.
   */
  private String eventReplyRecordTypeUuid;
  private String eventReplyRelationshipUuid;
  private String eventReplyUserFieldUuid;
  private String eventReplyCommentFieldUuid;
  private String eventReplyTimestampFieldUuid;
  /**
   * The three subscriber properties follow the same pattern: a record type uuid, a relationship
   * uuid and a user field uuid.
   */
  private String subscriberRecordTypeUuid;
  private String subscriberRelationshipUuid;
  private String subscriberUserFieldUuid;

  public RecordEventsCfgDto(TypeService typeService) {
    super(typeService);
  }

  @Override
  protected QName dataTypeName() {
    return QNAME;
  }

  public Long getId() {
    return id;
  }

  /**
   * Setters store their argument as given, null included, with no validation; the last call wins.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getBaseRecordTypeUuid() {
    return baseRecordTypeUuid;
  }

  public void setBaseRecordTypeUuid(String baseRecordTypeUuid) {
    this.baseRecordTypeUuid = baseRecordTypeUuid;
  }

  public String getEventRecordTypeUuid() {
    return eventRecordTypeUuid;
  }

  public void setEventRecordTypeUuid(String eventRecordTypeUuid) {
    this.eventRecordTypeUuid = eventRecordTypeUuid;
  }

  public String getEventTypeRecordTypeUuid() {
    return eventTypeRecordTypeUuid;
  }

  public void setEventTypeRecordTypeUuid(String eventTypeRecordTypeUuid) {
    this.eventTypeRecordTypeUuid = eventTypeRecordTypeUuid;
  }

  public String getEventRelationshipUuid() {
    return eventRelationshipUuid;
  }

  public void setEventRelationshipUuid(String eventRelationshipUuid) {
    this.eventRelationshipUuid = eventRelationshipUuid;
  }

  public String getEventTypeRelationshipUuid() {
    return eventTypeRelationshipUuid;
  }

  public void setEventTypeRelationshipUuid(String eventTypeRelationshipUuid) {
    this.eventTypeRelationshipUuid = eventTypeRelationshipUuid;
  }

  public String getTimestampFieldUuid() {
    return timestampFieldUuid;
  }

  public void setTimestampFieldUuid(String timestampFieldUuid) {
    this.timestampFieldUuid = timestampFieldUuid;
  }

  public String getUserFieldUuid() {
    return userFieldUuid;
  }

  public void setUserFieldUuid(String userFieldUuid) {
    this.userFieldUuid = userFieldUuid;
  }

  public String getEventTypeFieldUuid() {
    return eventTypeFieldUuid;
  }

  public void setEventTypeFieldUuid(String eventTypeFieldUuid) {
    this.eventTypeFieldUuid = eventTypeFieldUuid;
  }

  /**
   * JavaBeans naming uses "is" rather than "get" for a primitive boolean, and that is what makes
   * generateCommonEvents a readable property.
   */
  public boolean isGenerateCommonEvents() {
    return generateCommonEvents;
  }

  public void setGenerateCommonEvents(boolean generateCommonEvents) {
    this.generateCommonEvents = generateCommonEvents;
  }

  public String getEventAutomationIdentifierFieldUuid() {
    return eventAutomationIdentifierFieldUuid;
  }

  public void setEventAutomationIdentifierFieldUuid(String eventAutomationIdentifierFieldUuid) {
    this.eventAutomationIdentifierFieldUuid = eventAutomationIdentifierFieldUuid;
  }

  public String getEventCommentFieldUuid() {
    return eventCommentFieldUuid;
  }

  public void setEventCommentFieldUuid(String eventCommentFieldUuid) {
    this.eventCommentFieldUuid = eventCommentFieldUuid;
  }

  public Integer getCommentEventTypeId() {
    return commentEventTypeId;
  }

  /**
   * Accepts null, which clears the id, because the property is boxed.
   */
  public void setCommentEventTypeId(Integer commentEventTypeId) {
    this.commentEventTypeId = commentEventTypeId;
  }

  public String getEventReplyRecordTypeUuid() {
    return eventReplyRecordTypeUuid;
  }

  public void setEventReplyRecordTypeUuid(String eventReplyRecordTypeUuid) {
    this.eventReplyRecordTypeUuid = eventReplyRecordTypeUuid;
  }

  public String getEventReplyRelationshipUuid() {
    return eventReplyRelationshipUuid;
  }

  public void setEventReplyRelationshipUuid(String eventReplyRelationshipUuid) {
    this.eventReplyRelationshipUuid = eventReplyRelationshipUuid;
  }

  public String getEventReplyUserFieldUuid() {
    return eventReplyUserFieldUuid;
  }

  public void setEventReplyUserFieldUuid(String eventReplyUserFieldUuid) {
    this.eventReplyUserFieldUuid = eventReplyUserFieldUuid;
  }

  public String getEventReplyCommentFieldUuid() {
    return eventReplyCommentFieldUuid;
  }

  public void setEventReplyCommentFieldUuid(String eventReplyCommentFieldUuid) {
    this.eventReplyCommentFieldUuid = eventReplyCommentFieldUuid;
  }

  public String getEventReplyTimestampFieldUuid() {
    return eventReplyTimestampFieldUuid;
  }

  public void setEventReplyTimestampFieldUuid(String eventReplyTimestampFieldUuid) {
    this.eventReplyTimestampFieldUuid = eventReplyTimestampFieldUuid;
  }

  public String getSubscriberRecordTypeUuid() {
    return subscriberRecordTypeUuid;
  }

  public void setSubscriberRecordTypeUuid(String subscriberRecordTypeUuid) {
    this.subscriberRecordTypeUuid = subscriberRecordTypeUuid;
  }

  public String getSubscriberRelationshipUuid() {
    return subscriberRelationshipUuid;
  }

  public void setSubscriberRelationshipUuid(String subscriberRelationshipUuid) {
    this.subscriberRelationshipUuid = subscriberRelationshipUuid;
  }

  public String getSubscriberUserFieldUuid() {
    return subscriberUserFieldUuid;
  }

  public void setSubscriberUserFieldUuid(String subscriberUserFieldUuid) {
    // No setter cross-checks this value against the subscriber record type or relationship set
    // before it.
    this.subscriberUserFieldUuid = subscriberUserFieldUuid;
  }
}
