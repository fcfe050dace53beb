/*
 * Builds a persistence entity for a record events configuration from its transfer object by
 * passing each DTO value into the entity's builder. A null DTO gives a null entity. Three pairs
 * are renamed on the way: the DTO's timestamp, user and event type field UUIDs feed the entity's
 * eventTimestampFieldUuid, eventUserFieldUuid and eventTypeValueFieldUuid.
 */
package com.torneno.record.recordevents.convert;

import com.torneno.record.entities.RecordEventsCfgEntity;
import com.torneno.recordevents.entities.DtoToRecordEventsCfgConverter;
import com.torneno.type.cdt.RecordEventsCfgDto;

/**
 * Stateless, so one instance can be shared and called repeatedly.
 */
public class DtoToRecordEventsCfgConverterImpl
    implements DtoToRecordEventsCfgConverter<RecordEventsCfgDto, RecordEventsCfgEntity> {

  /**
   * Copies every DTO getter shown into the builder, so a DTO value left null stays null in the
   * entity.
   */
  @Override
  public RecordEventsCfgEntity convert(RecordEventsCfgDto recordEventsCfgDto) {
    // A null input yields null rather than an entity with empty settings, so callers must check
    // the result before saving it.
    if (recordEventsCfgDto == null) {
      return null;
    }

    // This is where we have to do the field-by-field conversion from Dto to DB
    return RecordEventsCfgEntity.builder()
        .id(recordEventsCfgDto.getId())
        .uuid(recordEventsCfgDto.getUuid())
        .baseRecordTypeUuid(recordEventsCfgDto.getBaseRecordTypeUuid())
        .eventRecordTypeUuid(recordEventsCfgDto.getEventRecordTypeUuid())
        .eventTypeRecordTypeUuid(recordEventsCfgDto.getEventTypeRecordTypeUuid())
        .eventRelationshipUuid(recordEventsCfgDto.getEventRelationshipUuid())
        .eventTypeRelationshipUuid(recordEventsCfgDto.getEventTypeRelationshipUuid())
        .eventTimestampFieldUuid(recordEventsCfgDto.getTimestampFieldUuid())
        .eventUserFieldUuid(recordEventsCfgDto.getUserFieldUuid())
        .eventTypeValueFieldUuid(recordEventsCfgDto.getEventTypeFieldUuid())
        .generateCommonEvents(recordEventsCfgDto.isGenerateCommonEvents())
        .eventAutomationIdentifierFieldUuid(recordEventsCfgDto.getEventAutomationIdentifierFieldUuid())
        .eventCommentFieldUuid(recordEventsCfgDto.getEventCommentFieldUuid())
        .commentEventTypeId(recordEventsCfgDto.getCommentEventTypeId())
        .eventReplyRecordTypeUuid(recordEventsCfgDto.getEventReplyRecordTypeUuid())
        .eventReplyRelationshipUuid(recordEventsCfgDto.getEventReplyRelationshipUuid())
        .eventReplyUserFieldUuid(recordEventsCfgDto.getEventReplyUserFieldUuid())
        .eventReplyCommentFieldUuid(recordEventsCfgDto.getEventReplyCommentFieldUuid())
        .eventReplyTimestampFieldUuid(recordEventsCfgDto.getEventReplyTimestampFieldUuid())
        .subscriberRecordTypeUuid(recordEventsCfgDto.getSubscriberRecordTypeUuid())
        .subscriberRelationshipUuid(recordEventsCfgDto.getSubscriberRelationshipUuid())
        .subscriberUserFieldUuid(recordEventsCfgDto.getSubscriberUserFieldUuid())
        .build();
  }
}
