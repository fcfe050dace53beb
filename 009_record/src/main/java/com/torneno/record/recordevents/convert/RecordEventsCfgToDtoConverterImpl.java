/*
 * Turns a read-only record events configuration into a transfer object and, from there, into a
 * portable Value. convert copies each setting onto a new DTO built with the injected type service.
 * convertToValue runs convert and then passes the DTO's typed form to API to get a Value, so both
 * methods share one mapping. The timestamp, user and event type value field getters map onto
 * differently named DTO setters. These are the same renamings as in
 * DtoToRecordEventsCfgConverterImpl, in the other direction.
 */
package com.torneno.record.recordevents.convert;

import com.torneno.core.API;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.recordevents.entities.RecordEventsCfgToDtoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.RecordEventsCfgDto;

public class RecordEventsCfgToDtoConverterImpl
        implements RecordEventsCfgToDtoConverter<RecordEventsCfgDto, Value> {

  /**
   * Not used for mapping; it is only handed to every DTO this converter creates.
   */
  private final TypeService typeService;

  public RecordEventsCfgToDtoConverterImpl(TypeService typeService) {
    this.typeService = typeService;
  }

  /**
   * Returns null for null input; otherwise it returns a fresh DTO on each call, so callers may
   * change it without touching the source configuration.
   */
  @Override
  public RecordEventsCfgDto convert(ReadOnlyRecordEventsCfg recordEventsCfg) {
    if (recordEventsCfg == null) {
      return null;
    }
    // The DTO is constructed with the type service before any setter runs, so every setter works
    // on a fully built object.
    RecordEventsCfgDto recordEventsCfgDto = new RecordEventsCfgDto(typeService);
    recordEventsCfgDto.setId(recordEventsCfg.getId());
    recordEventsCfgDto.setUuid(recordEventsCfg.getUuid());
    recordEventsCfgDto.setBaseRecordTypeUuid(recordEventsCfg.getBaseRecordTypeUuid());
    recordEventsCfgDto.setEventRecordTypeUuid(recordEventsCfg.getEventRecordTypeUuid());
    recordEventsCfgDto.setEventTypeRecordTypeUuid(recordEventsCfg.getEventTypeRecordTypeUuid());
    recordEventsCfgDto.setEventRecordTypeUuid(recordEventsCfg.getEventRecordTypeUuid());
    recordEventsCfgDto.setEventRelationshipUuid(recordEventsCfg.getEventRelationshipUuid());
    // Configuration getters carry an event prefix (getEventTimestampFieldUuid) that the DTO
    // setters drop (setTimestampFieldUuid); the same holds for the user field.
    recordEventsCfgDto.setTimestampFieldUuid(recordEventsCfg.getEventTimestampFieldUuid());
    recordEventsCfgDto.setUserFieldUuid(recordEventsCfg.getEventUserFieldUuid());
    recordEventsCfgDto.setEventTypeRecordTypeUuid(recordEventsCfg.getEventTypeRecordTypeUuid());
    recordEventsCfgDto.setEventTypeRelationshipUuid(recordEventsCfg.getEventTypeRelationshipUuid());
    // The configuration's event type value field is stored on the DTO as the event type field.
    recordEventsCfgDto.setEventTypeFieldUuid(recordEventsCfg.getEventTypeValueFieldUuid());
    recordEventsCfgDto.setGenerateCommonEvents(recordEventsCfg.getGenerateCommonEvents());
    recordEventsCfgDto.setEventAutomationIdentifierFieldUuid(recordEventsCfg.getEventAutomationIdentifierFieldUuid());
    recordEventsCfgDto.setEventCommentFieldUuid(recordEventsCfg.getEventCommentFieldUuid());
    recordEventsCfgDto.setCommentEventTypeId(recordEventsCfg.getCommentEventTypeId());
    recordEventsCfgDto.setEventReplyRecordTypeUuid(recordEventsCfg.getEventReplyRecordTypeUuid());
    recordEventsCfgDto.setEventReplyRelationshipUuid(recordEventsCfg.getEventReplyRelationshipUuid());
    recordEventsCfgDto.setEventReplyCommentFieldUuid(recordEventsCfg.getEventReplyCommentFieldUuid());
    recordEventsCfgDto.setEventReplyUserFieldUuid(recordEventsCfg.getEventReplyUserFieldUuid());
    recordEventsCfgDto.setEventReplyTimestampFieldUuid(recordEventsCfg.getEventReplyTimestampFieldUuid());
    recordEventsCfgDto.setSubscriberRecordTypeUuid(recordEventsCfg.getSubscriberRecordTypeUuid());
    recordEventsCfgDto.setSubscriberRelationshipUuid(recordEventsCfg.getSubscriberRelationshipUuid());
    recordEventsCfgDto.setSubscriberUserFieldUuid(recordEventsCfg.getSubscriberUserFieldUuid());
    return recordEventsCfgDto;
  }

  /**
   * Reuses convert so the Value and the DTO always carry the same settings.
   */
  @Override
  public Value convertToValue(ReadOnlyRecordEventsCfg recordEventsCfg) {
    RecordEventsCfgDto dto = convert(recordEventsCfg);
    if (dto != null) {
      // The cast requires toTypedValue to return a PortableTypedValue; any other type throws
      // ClassCastException here.
      return API.typedValueToValue((PortableTypedValue) dto.toTypedValue());
    } else {
      // A null configuration maps to the null Value object, not to Java null.
      return Value.getNull();
    }
  }

}
