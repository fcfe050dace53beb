/*
 * Maps one row of record_type_events_cfg to an object and back through JPA, holding uuids of the
 * record types, relationships and fields that make up a record type's events setup, plus a flag
 * and an integer id. Values reach it either through the plain setters or through the nested
 * builder, which writes the fields directly. Identity for equals and hashCode comes from the uuid
 * alone, not from the generated id.
 */
package com.torneno.record.entities;

import com.torneno.record.recordevents.RecordEventsCfg;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The stored events config of a record type: which record types, relationships and fields hold
 * its events, event types, replies and subscribers.
 */
@Entity
@Table(name = "record_type_events_cfg")
public class RecordEventsCfgEntity implements RecordEventsCfg {
  /**
   * Filled by the database on insert through an identity column, so it is null on an entity that
   * was never saved unless set by hand or through the builder.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The only column declared not null and unique, and the value equals and hashCode rely on; it
   * must be set before the entity is stored, and its value fixes the entity's hash.
   */
  @Column(name = "uuid", nullable = false, unique = true)
  private String uuid;
  /**
   * The remaining uuid columns have no nullable or unique setting here, so any of them may be null
   * in a stored row.
   */
  @Column(name = "base_rt_uuid")
  private String baseRecordTypeUuid;
  /**
   * Each of these holds a uuid string only; the entity does not resolve them or check that the
   * record type, relationship or field exists.
   */
  @Column(name = "event_rt_uuid")
  private String eventRecordTypeUuid;
  @Column(name = "event_type_rt_uuid")
  private String eventTypeRecordTypeUuid;
  @Column(name = "event_rel_uuid")
  private String eventRelationshipUuid;
  @Column(name = "event_type_rel_uuid")
  private String eventTypeRelationshipUuid;
  @Column(name = "event_type_value_field_uuid")
  private String eventTypeValueFieldUuid;
  @Column(name = "event_user_field_uuid")
  private String eventUserFieldUuid;
  @Column(name = "event_timestamp_field_uuid")
  private String eventTimestampFieldUuid;
  /**
   * A primitive, so an entity built without setting it holds false.
   */
  @Column(name = "generate_common_events")
  private boolean generateCommonEvents;
  @Column(name = "event_automation_id_field_uuid")
  private String eventAutomationIdentifierFieldUuid;
  @Column(name = "event_comment_field_uuid")
  private String eventCommentFieldUuid;
  /**
   * Boxed, unlike the flag above, so it can be null when no value is set.
   */
  @Column(name = "comment_event_type_id")
  private Integer commentEventTypeId;
  /**
   * The reply columns are separate from the event columns, and nothing here ties their values
   * together.
   */
  @Column(name = "event_reply_rt_uuid")
  private String eventReplyRecordTypeUuid;
  @Column(name = "event_reply_rel_uuid")
  private String eventReplyRelationshipUuid;
  @Column(name = "event_reply_user_field_uuid")
  private String eventReplyUserFieldUuid;
  @Column(name = "event_reply_comment_field_uuid")
  private String eventReplyCommentFieldUuid;
  @Column(name = "event_reply_ts_field_uuid")
  private String eventReplyTimestampFieldUuid;
  /**
   * The subscriber columns are likewise independent: nothing here requires a group to be filled as
   * a whole, or at all.
   */
  @Column(name = "subscriber_rt_uuid")
  private String subscriberRecordTypeUuid;
  @Column(name = "subscriber_rel_uuid")
  private String subscriberRelationshipUuid;
  @Column(name = "subscriber_user_field_uuid")
  private String subscriberUserFieldUuid;

  /**
   * No-argument constructor for JPA to create instances when loading rows; every field starts
   * null, or false for generateCommonEvents.
   */
  public RecordEventsCfgEntity() {
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * The getters and setters map one to one onto the fields and columns above, with no conversion,
   * checks or defaults.
   */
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

  public String getEventTypeValueFieldUuid() {
    return eventTypeValueFieldUuid;
  }

  public void setEventTypeValueFieldUuid(String eventTypeValueFieldUuid) {
    this.eventTypeValueFieldUuid = eventTypeValueFieldUuid;
  }

  public String getEventUserFieldUuid() {
    return eventUserFieldUuid;
  }

  public void setEventUserFieldUuid(String eventUserFieldUuid) {
    this.eventUserFieldUuid = eventUserFieldUuid;
  }

  public String getEventTimestampFieldUuid() {
    return eventTimestampFieldUuid;
  }

  public void setEventTimestampFieldUuid(String eventTimestampFieldUuid) {
    this.eventTimestampFieldUuid = eventTimestampFieldUuid;
  }

  /**
   * Returns the primitive flag, so there is no null state to tell apart from false.
   */
  public boolean getGenerateCommonEvents() {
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

  /**
   * May return null when no comment event type id was set.
   */
  public Integer getCommentEventTypeId() {
    return commentEventTypeId;
  }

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
    this.subscriberUserFieldUuid = subscriberUserFieldUuid;
  }

  /**
   * Each call returns a fresh builder with its own empty entity.
   */
  public static Builder builder() {
    return new Builder();
  }

  /** Builds a RecordEventsCfgEntity property by property. */
  public static class Builder {
    /**
     * The single entity this builder fills; every builder call writes into it, and build hands out
     * this same object.
     */
    private final RecordEventsCfgEntity built = new RecordEventsCfgEntity();

    /**
     * Builder calls write the fields directly with no checks and return the builder so calls can
     * chain; setting a property twice keeps the last value.
     */
    public Builder id(Long id) {
      built.id = id;
      return this;
    }

    /**
     * Without this call the built entity has a null uuid, which the uuid column does not accept
     * when stored.
     */
    public Builder uuid(String uuid) {
      built.uuid = uuid;
      return this;
    }

    public Builder baseRecordTypeUuid(String baseRecordTypeUuid) {
      built.baseRecordTypeUuid = baseRecordTypeUuid;
      return this;
    }

    public Builder eventRecordTypeUuid(String eventRecordTypeUuid) {
      built.eventRecordTypeUuid = eventRecordTypeUuid;
      return this;
    }

    public Builder eventTypeRecordTypeUuid(String eventTypeRecordTypeUuid) {
      built.eventTypeRecordTypeUuid = eventTypeRecordTypeUuid;
      return this;
    }

    public Builder eventRelationshipUuid(String eventRelationshipUuid) {
      built.eventRelationshipUuid = eventRelationshipUuid;
      return this;
    }

    public Builder eventTypeRelationshipUuid(String eventTypeRelationshipUuid) {
      built.eventTypeRelationshipUuid = eventTypeRelationshipUuid;
      return this;
    }

    public Builder eventTypeValueFieldUuid(String eventTypeValueFieldUuid) {
      built.eventTypeValueFieldUuid = eventTypeValueFieldUuid;
      return this;
    }

    public Builder eventUserFieldUuid(String eventUserFieldUuid) {
      built.eventUserFieldUuid = eventUserFieldUuid;
      return this;
    }

    public Builder eventTimestampFieldUuid(String eventTimestampFieldUuid) {
      built.eventTimestampFieldUuid = eventTimestampFieldUuid;
      return this;
    }

    /**
     * Left uncalled, the flag stays false.
     */
    public Builder generateCommonEvents(boolean generateCommonEvents) {
      built.generateCommonEvents = generateCommonEvents;
      return this;
    }

    public Builder eventAutomationIdentifierFieldUuid(String eventAutomationIdentifierFieldUuid) {
      built.eventAutomationIdentifierFieldUuid = eventAutomationIdentifierFieldUuid;
      return this;
    }

    public Builder eventCommentFieldUuid(String eventCommentFieldUuid) {
      built.eventCommentFieldUuid = eventCommentFieldUuid;
      return this;
    }

    public Builder commentEventTypeId(Integer commentEventTypeId) {
      built.commentEventTypeId = commentEventTypeId;
      return this;
    }

    public Builder eventReplyRecordTypeUuid(String eventReplyRecordTypeUuid) {
      built.eventReplyRecordTypeUuid = eventReplyRecordTypeUuid;
      return this;
    }

    public Builder eventReplyRelationshipUuid(String eventReplyRelationshipUuid) {
      built.eventReplyRelationshipUuid = eventReplyRelationshipUuid;
      return this;
    }

    public Builder eventReplyUserFieldUuid(String eventReplyUserFieldUuid) {
      built.eventReplyUserFieldUuid = eventReplyUserFieldUuid;
      return this;
    }

    public Builder eventReplyCommentFieldUuid(String eventReplyCommentFieldUuid) {
      built.eventReplyCommentFieldUuid = eventReplyCommentFieldUuid;
      return this;
    }

    public Builder eventReplyTimestampFieldUuid(String eventReplyTimestampFieldUuid) {
      built.eventReplyTimestampFieldUuid = eventReplyTimestampFieldUuid;
      return this;
    }

    public Builder subscriberRecordTypeUuid(String subscriberRecordTypeUuid) {
      built.subscriberRecordTypeUuid = subscriberRecordTypeUuid;
      return this;
    }

    public Builder subscriberRelationshipUuid(String subscriberRelationshipUuid) {
      built.subscriberRelationshipUuid = subscriberRelationshipUuid;
      return this;
    }

    public Builder subscriberUserFieldUuid(String subscriberUserFieldUuid) {
      built.subscriberUserFieldUuid = subscriberUserFieldUuid;
      return this;
    }

    /**
     * Returns the filled instance itself, not a copy: calling build twice gives the same object,
     * and builder calls made after build still change it.
     */
    public RecordEventsCfgEntity build() {
      return built;
    }
  }

  /**
   * Equal to any RecordEventsCfgEntity with the same uuid, whatever its id or other columns; for
   * example two rows with uuid x and ids 1 and 2 are equal, and so are two entities whose uuids
   * are both null.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof RecordEventsCfgEntity && Objects.equals(uuid, ((RecordEventsCfgEntity) o).uuid);
  }

  /**
   * Hashes the uuid only, matching equals; changing the uuid of an entity already held in a
   * HashSet or as a HashMap key leaves it under the old hash, where lookups miss it.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(uuid);
  }
}
