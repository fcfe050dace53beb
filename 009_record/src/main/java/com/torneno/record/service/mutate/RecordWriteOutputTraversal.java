/*
 * Builds the output record maps of a write by walking the input record maps along their
 * relationships. For each non-empty map it looks up the record type info and puts the ID, taken
 * from the input or from the upsert that the traversal context holds for that map. It then
 * optionally adds the plain fields, then adds each relationship value rebuilt recursively. Finally
 * it wraps the collected fields with hidden attributes, which are chosen by whether that same
 * upsert exists.
 */
package com.torneno.record.service.mutate;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RecordWriteOutputTraversal {
  private final TraversalContext traversalContext;
  private final TraversalRecordTypeInfoLookup traversalRecordTypeInfoLookup;

  public RecordWriteOutputTraversal(TraversalInputResult traversalInputResult) {
    this.traversalContext = traversalInputResult.getTraversalContext();
    this.traversalRecordTypeInfoLookup = traversalInputResult.getTraversalRecordTypeInfoLookup();
  }

  /**
   * Null and empty input maps are dropped, so the output can be shorter than the input and
   * positions need not line up; for example [A, null, B] yields [A', B'].
   */
  public List<RecordMap> traverseRecordMaps(List<RecordMap> inputRecordMaps, boolean fillInAllFields) {
    List<RecordMap> outputRecordMaps = new ArrayList<>();
    for(RecordMap recordMap : inputRecordMaps) {
      if(recordMap != null && recordMap.isNotEmpty()) {
        outputRecordMaps.add(traverseRecordMap(recordMap, fillInAllFields));
      }
    }
    return outputRecordMaps;
  }

  private RecordMap traverseRecordMap(RecordMap recordMap, boolean fillAllFields) {
    // A nested single record that is empty yields null here, and fillRelationsAndTraverse passes
    // that null on to the relationship type's valueOf.
    if (recordMap == null || recordMap.isEmpty()) {
      return null;
    }

    TraversalRecordTypeInfo recordTypeInfo = traversalRecordTypeInfoLookup.getRecordTypeInfoByUuid(recordMap.getRecordTypeUuid(), false);
    List<ReadOnlyRecordRelationship> relationships = recordTypeInfo.getRecordRelationships();
    // a mutable map is needed, as keys may be put more than once
    Map<String, Value<?>> outputFieldUuidToValue = new LinkedHashMap<>(relationships.size());
    fillId(recordMap, recordTypeInfo.getRecordType(), outputFieldUuidToValue);

    if(fillAllFields) {
      // This uses putIfAbsent, so the ID put by fillId is kept.
      fillNonRelationshipFields(recordMap, relationships, outputFieldUuidToValue);
    }

    fillRelationsAndTraverse(recordMap, relationships, outputFieldUuidToValue, fillAllFields);

    return createRecordMap(outputFieldUuidToValue, recordMap);
  }

  /**
   * The output result for writes should have the record ID for each record written.
   * The ID is taken from the input record, or else from the upsert in the traversal context.
   */
  private void fillId(RecordMap recordMap, SupportsReadOnlyReplicatedRecordType recordType, Map<String, Value<?>> outputFieldUuidToValue) {
    String idFieldUuid = recordType.getRecordIdSourceField().getUuid();
    // With a null input ID and no upsert for this map, the output has no ID key at all.
    if(Value.isNull(recordMap.get(idFieldUuid))) {
      RecordDataUpsert dataUpsert = traversalContext.getUpsert(recordMap);
      if(dataUpsert != null) { // dataUpsert is null if no upsert was made for the recordMap
        Value<?> newIdValue = dataUpsert.getRecordIdValueAsValue();
        outputFieldUuidToValue.put(idFieldUuid, newIdValue);
      }
    } else {
      // The ID value of an input record must be returned as ID value in the output.
      Value<?> idValue = recordMap.get(idFieldUuid);
      outputFieldUuidToValue.put(idFieldUuid,idValue);
    }
  }

  private static void fillNonRelationshipFields(RecordMap recordMap, List<ReadOnlyRecordRelationship> relationships, Map<String, Value<?>> outputFieldUuidToValue) {
    // Relationship keys are skipped here because fillRelationsAndTraverse writes traversed copies
    // of them instead.
    Set<String> relationshipUuids = relationships.stream().map(ReadOnlyRecordRelationship::getUuid).collect(Collectors.toSet());
    recordMap.keySet().stream().filter(uuid -> !relationshipUuids.contains(uuid))
        .forEach(fieldUuid -> outputFieldUuidToValue.putIfAbsent(fieldUuid, recordMap.get(fieldUuid)));
  }

  private void fillRelationsAndTraverse(RecordMap recordMap, List<ReadOnlyRecordRelationship> relationships, Map<String, Value<?>> outputFieldUuidToValue, boolean fillAllFields) {
    for(ReadOnlyRecordRelationship relationship : relationships) {
      Value recordMapValue = recordMap.get(relationship.getUuid());
      // Absent or null relationship values are left out of the output entirely.
      if(recordMapValue != null && !Value.isNull(recordMapValue)) {
        Object relationshipValue = recordMapValue.getValue();
        Object outputRelationVal;
        // Arrays of record maps go through traverseRecordMaps, which drops empty elements, so the
        // output array can be shorter than the input one.
        if(relationshipValue.getClass().isArray()) {
          outputRelationVal = traverseRecordMaps(Arrays.asList((RecordMap[]) relationshipValue), fillAllFields).toArray(new RecordMap[0]);
        } else {
          outputRelationVal = traverseRecordMap((RecordMap)relationshipValue, fillAllFields);
        }
        // The output value is rewrapped with the input value's own type, so the relationship keeps
        // its type in the output.
        Value<?> outputValue = recordMapValue.getType().valueOf(outputRelationVal);
        outputFieldUuidToValue.put(relationship.getUuid(), outputValue);
      }
    }
  }

  private RecordMap createRecordMap(Map<String, Value<?>> fieldUuidToValue, RecordMap inputRecordMap) {
    ImmutableDictionary hiddenAttributesIn = inputRecordMap.getHiddenAttributes();
    List<String> hiddenAttributeKeysOut = new ArrayList<>();
    List<Value> hiddenAttributeValuesOut = new ArrayList<>();

    RecordDataUpsert upsert = traversalContext.getUpsert(inputRecordMap);
    // With no upsert, the input hidden attributes are copied unchanged. With an upsert, only
    // recordType is kept from the input, and "V" is set to the current version value.
    if(upsert == null) {
      hiddenAttributeKeysOut.addAll(hiddenAttributesIn.getFieldKeys());
      hiddenAttributeValuesOut.addAll(Arrays.asList(hiddenAttributesIn.getFieldStorageValuesAsArray()));
    } else {
      hiddenAttributeKeysOut.addAll(Arrays.asList(new String[]{"recordType", "V"}));
      hiddenAttributeValuesOut.addAll(Arrays.asList(new Value[]{hiddenAttributesIn.get("recordType"), HiddenAttributes.CURRENT_VERSION_VALUE}));
    }

    // The keys and values arrays line up because both are read from the same LinkedHashMap in its
    // iteration order.
    String[] keys = fieldUuidToValue.keySet().toArray(new String[0]);
    Value<?>[] values = fieldUuidToValue.values().toArray(new Value[0]);
    return new RecordMap(keys, values,
        new ImmutableDictionary(hiddenAttributeKeysOut, hiddenAttributeValuesOut));
  }

}
