/*
 * Builds one event record map per input record map for a record type that has events configured.
 * Both public methods first resolve the event relationship from the type's events config and
 * return an empty list when the config or the relationship is missing. Each event is built as a
 * record of the relationship's target type. It is linked back to its input through the input's
 * record id and then filled with the supplied attributes. The per-record variant first slices each
 * attribute by input position, so the i-th element of an array-valued attribute goes to the i-th
 * event.
 */
package com.torneno.record.service.mutate;

import com.torneno.core.data.RecordMap;
import com.torneno.core.data.recordmap.RecordMapBuilderForValue;
import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordEventGeneratorImpl implements RecordEventGenerator {
    private final RecordMapFactory recordMapFactory;

    public RecordEventGeneratorImpl(RecordMapFactory recordMapFactory) {
        this.recordMapFactory = recordMapFactory;
    }

    @Override
    public List<RecordMap> generateEventsForRecordMapsWithSingleFieldValue(
            List<RecordMap> recordMaps, 
            SupportsReadOnlyReplicatedRecordType inputRecordType, 
            Map<String, Value<?>> eventAttributes
    ) {
	    ReadOnlyRecordRelationship eventRelationship = getEventRelationship(inputRecordType);
        // Output order follows input order; buildEventRecordMap returns null for inputs of another
        // record type, and Stream.toList keeps those nulls, so the list is always the same size as
        // the input.
        return eventRelationship != null
               ? recordMaps.stream()
                           .map(recordMap -> buildEventRecordMap(inputRecordType, eventRelationship, recordMap, eventAttributes))
                           .toList()
               : List.of();
    }

    @Override
    public List<RecordMap> generateEventsForRecordMapsWithRecordSpecificFieldValues(
        List<RecordMap> inputRecordMaps, 
        SupportsReadOnlyReplicatedRecordType inputRecordType, 
        Map<String, Value<?>> eventAttributes
    ) {
        ReadOnlyRecordRelationship eventRelationship = getEventRelationship(inputRecordType);
        if (eventRelationship == null) {
            return List.of();
        }

        // Index i ties each input to its attribute slice: with status = [A, B] and three inputs,
        // events get A, B, then null.
        ArrayList<RecordMap> eventRecordMaps = new ArrayList<>(inputRecordMaps.size());
        for (int i = 0; i < inputRecordMaps.size(); i++) {
            // A fresh map per input keeps one event's sliced values from carrying over to the
            // next.
            HashMap<String, Value<?>> currentEventAttributes = new HashMap<>(eventAttributes.size());
            for (Map.Entry<String, Value<?>> entry : eventAttributes.entrySet()) {
                currentEventAttributes.put(entry.getKey(), getEventAttributeValue(entry.getValue(), i));
            }

            RecordMap eventRecordMap = buildEventRecordMap(inputRecordType, eventRelationship, inputRecordMaps.get(i), currentEventAttributes);
            eventRecordMaps.add(eventRecordMap);
        }

        return eventRecordMaps;
    }

    private RecordMap buildEventRecordMap(
            SupportsReadOnlyReplicatedRecordType inputRecordType, 
            ReadOnlyRecordRelationship eventRelationship, 
            RecordMap inputRecordMap, 
            Map<String, Value<?>> eventAttributes
    ) {
        ReadOnlyRecordEventsCfg recordEventsCfg = inputRecordType.getRecordEventsCfgReadOnly();
        // Only inputs whose record type is the configured base type produce an event; others yield
        // null.
        if (!inputRecordMap.getRecordTypeUuid().equals(recordEventsCfg.getBaseRecordTypeUuid())) {
            return null;
        }

        RecordMapBuilderForValue eventBuilder = recordMapFactory.createValueBuilder(eventRelationship.getTargetRecordTypeUuid());

        // Link the event to the input record only when the input carries a record id
        if (!Value.isNull(inputRecordMap.get(inputRecordType.getRecordIdSourceField().getUuid()))) {
            // The input's record id becomes the value of the relationship's target field on the
            // event, which is the join back to the input record.
            eventBuilder.addFieldOrRelation(eventRelationship.getTargetRecordTypeFieldUuid(), 
                    inputRecordMap.getValue(inputRecordType.getRecordIdSourceField().getUuid()));
        }
        
        eventBuilder.addFieldsOrRelations(eventAttributes);

        return (RecordMap) eventBuilder.build().getValue();
    }

    /**
     * Rules: a null attribute stays null; a scalar or one-element array applies to every index; an
     * empty array gives null; a longer array gives element index, or null past its end. Example:
     * [x, y, z] gives y at index 1 and null at index 3.
     */
    private static Value<?> getEventAttributeValue(Value<?> eventAttribute, int index) {
        if (Value.isNull(eventAttribute)) {
            return eventAttribute;
        }
        
        Type<?> eventAttrType = eventAttribute.getType();
        
        Object[] attributeValues = eventAttribute.getValue().getClass().isArray()
                                   ? (Object[]) eventAttribute.getValue()
                                   : new Object[]{eventAttribute.getValue()};
        
        if (attributeValues.length == 0) {
            return Value.getNull();
        } else if (attributeValues.length > 1) {
            if (index > (attributeValues.length - 1)) {
                return Value.getNull();
            } else {
                // Single elements are re-wrapped through the attribute type's typeOf() so the
                // result is a non-array Value.
                return eventAttrType.typeOf().valueOf(attributeValues[index]);
            }
        } else {
            return eventAttrType.typeOf().valueOf(attributeValues[0]);
        }
    }

    /**
     * Returns null when no events config exists or the configured relationship uuid is not found
     * on the type.
     */
    private static ReadOnlyRecordRelationship getEventRelationship(SupportsReadOnlyReplicatedRecordType inputRecordType) {
        ReadOnlyRecordEventsCfg recordEventsCfg = inputRecordType.getRecordEventsCfgReadOnly();
        if (recordEventsCfg == null) {
            return null;
        }
        return inputRecordType
                .getReadOnlyRecordRelationshipByUuid(recordEventsCfg.getEventRelationshipUuid())
                .orElse(null);
    }
}
