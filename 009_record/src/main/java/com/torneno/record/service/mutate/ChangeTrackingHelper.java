/*
 * Uses hidden change-tracking attributes on a record map to decide whether a replicated record
 * must be written, and which fields to send. Tracking counts only when the hidden version is above
 * 1. Without it, every record needs writing and all valid fields are kept. A record whose id value
 * is missing counts as an insert. removeUnneededFields first casts the fields known to the record
 * type, then, for tracked updates, keeps just the id field and the changed keys.
 */
package com.torneno.record.service.mutate;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Helper class for working with {@link HiddenAttributes} change tracking.
 */
public final class ChangeTrackingHelper {

    private ChangeTrackingHelper() {
    }

    /**
     * Short-circuits in order: untracked maps are written first, then maps without an id, and only
     * then are the record type's source field UUIDs checked for a changed base field.
     */
    public static boolean needsWriting(SupportsReadOnlyReplicatedRecordType recordType, RecordMap recordMap) {
        return !supportsChangeTracking(recordMap) ||
               getRecordIdValue(recordMap, recordType.getRecordIdSourceField()) == null ||
               HiddenAttributes.anyBaseFieldChanged(
                       recordMap,
                       getRecordTypeFieldUuids(recordType),
                       recordType.getRecordIdSourceField().getUuid());
    }

    public static Map<String, Value> removeUnneededFields(
            SupportsReadOnlyReplicatedRecordType recordType,
            RecordMap recordMap,
            Session session) {
        Map<String, Value> validCastedFields = getValidCastedFields(recordMap, recordType, session);
        ReadOnlyRecordSourceField recordIdSourceField = recordType.getRecordIdSourceField();
        // Inserts and untracked maps return the full casted map unchanged.
        if (supportsChangeTracking(recordMap) && !isInsert(recordIdSourceField, recordMap)) {
            return validCastedFields.entrySet().stream()
                    .filter(field -> shouldFieldBeRetained(field.getKey(), recordMap, recordIdSourceField))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (val1, val2) -> val1,
                            LinkedHashMap::new));
        }
        return validCastedFields;
    }

    /**
     * For example, a version-2 map with id 5 whose id field is marked changed is still an insert.
     */
    public static boolean isInsert(ReadOnlyRecordSourceField recordIdSourceField, RecordMap recordMap) {
        return getRecordIdValue(recordMap, recordIdSourceField) == null ||
               (supportsChangeTracking(recordMap) &&
                HiddenAttributes.isRecordIdFieldChanged(recordMap, recordIdSourceField.getUuid()));
    }

    public static Map<String, Value> getValidCastedFields(
            RecordMap recordMap,
            SupportsReadOnlyReplicatedRecordType recordType,
            Session session) {
        List<ReadOnlyRecordSourceField> validSourceFields = getValidSourceFields(recordMap, recordType);
        // Entries are keyed by source field UUID. On a duplicate UUID the first value wins.
        return validSourceFields.stream()
                .collect(Collectors.toMap(
                        ReadOnlyRecordSourceField::getUuid,
                        sourceField -> getCastedValue(recordMap, sourceField, session),
                        (val1, val2) -> val1,
                        LinkedHashMap::new));
    }

    private static List<String> getRecordTypeFieldUuids(SupportsReadOnlyReplicatedRecordType recordType) {
        return recordType.getSourceConfiguration().getSourceFieldsReadOnly().stream()
                .map(ReadOnlyRecordSourceField::getUuid)
                .collect(Collectors.toList());
    }

    private static boolean shouldFieldBeRetained(
            String fieldUuid,
            RecordMap recordMap,
            ReadOnlyRecordSourceField recordIdSourceField) {
        // The id field is always retained, even when unchanged. Every other field needs a changed
        // mark.
        return fieldUuid.equals(recordIdSourceField.getUuid()) || HiddenAttributes.isKeyChanged(recordMap, fieldUuid);
    }

    private static Object getRecordIdValue(RecordMap recordMap, ReadOnlyRecordSourceField recordIdSourceField) {
        // An absent key and a Value whose isNull is true are both reported as null.
        Value<?> idValue = recordMap.get(recordIdSourceField.getUuid());
        if (idValue != null && !idValue.isNull()) {
            return idValue.getValue();
        } else {
            return null;
        }
    }

    private static boolean supportsChangeTracking(RecordMap recordMap) {
        // A version of 1 or below disables change tracking for all the methods here.
        return HiddenAttributes.getVersion(recordMap).intValue() > 1;
    }

    private static Value<?> getCastedValue(
            RecordMap recordMap,
            ReadOnlyRecordSourceField sourceField,
            Session session) {
        Value<?> value = recordMap.getValue(sourceField.getUuid());
        // Casts the stored value to the source field's declared type in the given session.
        return Type.getType(sourceField.getType()).cast(value, session);
    }

    private static List<ReadOnlyRecordSourceField> getValidSourceFields(
            RecordMap recordMap,
            SupportsReadOnlyReplicatedRecordType recordType) {
        // Collectors.toMap without a merge function throws IllegalStateException if two configured
        // source fields share a UUID.
        Map<String, ReadOnlyRecordSourceField> sourceFields = recordType.getSourceConfiguration()
                .getSourceFieldsReadOnly().stream()
                .collect(Collectors.toMap(ReadOnlyRecordSourceField::getUuid, Function.identity()));
        // Record map keys that are not configured source fields are dropped. The result follows
        // the record map's key order.
        return recordMap.keys().stream()
                .filter(sourceFields::containsKey)
                .map(sourceFields::get)
                .collect(Collectors.toList());
    }

}
