/*
 * Extends the version-1 write so that base records are written together with their event records.
 * After the parent builds the upserts, the events relationship named by the base type's events
 * configuration is looked up, and each base upsert whose relationship source field is null gets
 * its paired event upsert attached as a dependent upsert under the target field. On output only
 * maps of the base type are returned, and each event map whose target field value equals a base
 * map's identifier is appended to that base map's event relationship list. The record type of the
 * first input map is taken as the base type for the whole batch.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordUpdateServiceResult;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class WriteRecordsVersion1WithEvents extends WriteRecordsVersion1 {
  public WriteRecordsVersion1WithEvents(RecordWriteService recordWriteService, RecordWriteMetricsLogger recordWriteMetricsLogger) {
    super(recordWriteService, recordWriteMetricsLogger);
  }

  @Override
  void createRecordDataUpsertsFromRecordMaps(List<RecordMap> recordMapsWithEvents,
      Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid,
      Map<Value, RecordMap> writeIdToRecordMap,
      List<RecordDataUpsert> recordDataUpsertsOut,
      SourceTableUrnParser sourceTableUrnParser,
      Session session) {
    // The parent must run first so that the upsert list and the write map are filled before events
    // are linked.
    super.createRecordDataUpsertsFromRecordMaps(recordMapsWithEvents, recordTypesByUuid, writeIdToRecordMap, recordDataUpsertsOut,
        sourceTableUrnParser, session);

    // The first map's type stands for the whole batch.
    String recordTypeUuid = recordMapsWithEvents.get(0).getRecordTypeUuid();
    SupportsReadOnlyReplicatedRecordType recordType = recordTypesByUuid.get(recordTypeUuid);
    ImmutableList<ReadOnlyRecordRelationship> relationships = recordType.getRecordRelationshipCfgsReadOnly();
    String relationshipUuid = recordType.getRecordEventsCfgReadOnly().getEventRelationshipUuid();

    // If the events relationship UUID matches none of the type's relationships, no dependent
    // upserts are added.
    relationships.stream()
        .filter(relationship -> relationshipUuid.equals(relationship.getUuid()))
        .findFirst()
        .ifPresent(
            relationship -> addEventsAsDependentUpserts(recordMapsWithEvents, recordDataUpsertsOut, relationship)
        );
  }

  /**
   * Pairing is by index: record map i, base upsert i and event upsert i belong together. Example:
   * 6 upserts give baseSize 3, so upsert 0 pairs with upsert 3.
   */
  private static void addEventsAsDependentUpserts(List<RecordMap> recordMapsWithEvents, List<RecordDataUpsert> recordDataUpsertsOut,
      ReadOnlyRecordRelationship relationship) {
    String sourceFieldUuid = relationship.getSourceRecordTypeFieldUuid();
    String targetFieldUuid = relationship.getTargetRecordTypeFieldUuid();

    // The first half holds the base record upserts, the second half their event upserts in the same order
    int baseSize = recordDataUpsertsOut.size() / 2;
    List<RecordDataUpsert> baseUpserts = recordDataUpsertsOut.subList(0, baseSize);
    List<RecordDataUpsert> eventUpserts = recordDataUpsertsOut.subList(baseSize, recordDataUpsertsOut.size());

    for (int i = 0; i < baseSize; i++) {
      RecordMap sourceRecordMap = recordMapsWithEvents.get(i);
      Value<?> sourceFieldValue = sourceRecordMap.getValue(sourceFieldUuid);
      // Only a base record with no value in the source field gets its event attached; one that
      // already has a value stays independent.
      if (sourceFieldValue.isNull()) {
        baseUpserts.get(i).addDependentUpsert(targetFieldUuid, eventUpserts.get(i));
      }
    }
  }

  @Override
  List<RecordMap> prepareRecordMapOutputs(Optional<RecordUpdateServiceResult> recordUpdateServiceResult,
      List<RecordMap> writeResultRecordMapsWithIds, List<RecordMap> inputRecordMaps, Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid) {
    List<RecordMap> allOutputs =
        super.prepareRecordMapOutputs(recordUpdateServiceResult, writeResultRecordMapsWithIds, inputRecordMaps, recordTypesByUuid);
    // As on input, the first map's type is taken as the base type.
    String baseRecordTypeUuid = inputRecordMaps.get(0).getRecordTypeUuid();
    SupportsReadOnlyReplicatedRecordType baseRecordType = recordTypesByUuid.get(baseRecordTypeUuid);
    // Event maps reach the caller only through the base maps' relationship, never as separate
    // outputs.
    List<RecordMap> baseRecordMapOutputs = allOutputs.stream()
        .filter(recordMap -> recordMap.getRecordTypeUuid().equals(baseRecordType.getUuid()))
        .collect(Collectors.toList());

    String eventRelationshipUuid = baseRecordType.getRecordEventsCfgReadOnly().getEventRelationshipUuid();
    // If the type has no relationship with that UUID, the base outputs are returned without
    // events.
    return baseRecordType.getReadOnlyRecordRelationshipByUuid(eventRelationshipUuid)
        .map(eventRelationship -> addEventRecordMapsToBaseOutputs(allOutputs, baseRecordMapOutputs, eventRelationship))
        .orElse(baseRecordMapOutputs);
  }

  private List<RecordMap> addEventRecordMapsToBaseOutputs(List<RecordMap> allOutputs, List<RecordMap> baseRecordMapOutputs,
      ReadOnlyRecordRelationship eventRelationship) {
    String eventRelationshipUuid = eventRelationship.getUuid();
    String eventRecordTypeUuid = eventRelationship.getTargetRecordTypeUuid();
    // Event maps are keyed by their target field value; two event maps with the same value make
    // Collectors.toMap throw IllegalStateException.
    Map<Value<?>, RecordMap> foreignKeyToEventRecordMap = allOutputs.stream()
        .filter(recordMap -> recordMap.getRecordTypeUuid().equals(eventRecordTypeUuid))
        .collect(Collectors.toMap(recordMap -> recordMap.get(eventRelationship.getTargetRecordTypeFieldUuid()), Function.identity()));

    Type<?> eventProxyType = RecordProxyDatatypeUtils.getProxyType(eventRecordTypeUuid);
    Type eventListProxyType = eventProxyType.listOf();

    List<RecordMap> baseRecordMapsWithEvents = new ArrayList<>();
    for (RecordMap baseRecordMapOutput: baseRecordMapOutputs) {
      // A base map is matched to an event map when its identifier equals that event's target field
      // value.
      RecordMap eventRecordMap = foreignKeyToEventRecordMap.get(baseRecordMapOutput.getIdentifierValue());
      if (eventRecordMap != null) {
        Value<RecordMap[]> eventRecordMapsValue = baseRecordMapOutput.get(eventRelationshipUuid);
        // A missing or null relationship value starts as an empty list, so the first event can be
        // appended.
        if (Value.isNull(eventRecordMapsValue)) {
          eventRecordMapsValue = eventListProxyType.valueOf(new RecordMap[0]);
        }
        RecordMap[] existingEventRecordMaps = eventRecordMapsValue.getValue();
        // The copy is one slot longer and the new event goes last, e.g. 2 existing events give
        // length 3 with the new one at index 2.
        RecordMap[] newEventRecordMaps = Arrays.copyOf(existingEventRecordMaps, existingEventRecordMaps.length + 1);
        newEventRecordMaps[existingEventRecordMaps.length] = eventRecordMap;
        RecordMap baseRecordMapWithEvent = baseRecordMapOutput.set(eventRelationshipUuid, eventListProxyType.valueOf(newEventRecordMaps));
        baseRecordMapsWithEvents.add(baseRecordMapWithEvent);
      }
      else {
        // A base map with no matching event is passed through unchanged, so the output keeps one
        // map per base output in the same order.
        baseRecordMapsWithEvents.add(baseRecordMapOutput);
      }
    }
    return baseRecordMapsWithEvents;
  }
}
