/*
 * Uses the hidden change-tracking attributes on a record map to decide whether a replicated record
 * must be written and which fields to send. Change tracking is on only when the record's hidden
 * version is above 1. Without it, every record needs writing and all valid cast fields are kept.
 * With it, a record whose id is missing or changed counts as an insert and keeps all fields, while
 * an update keeps only the id field and the changed fields.
 */
package com.torneno.record.activity;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ChangeTrackingHelper {
    /**
     * Unboxes the version, so a null version throws NullPointerException; for example, 1 turns
     * tracking off and 2 turns it on.
     */
    public static boolean supportsChangeTracking(Integer version) {
        return version > 1;
    }

    /**
     * Writing is needed when tracking is off, when the id is missing or null-valued, or when
     * anyBaseFieldChanged reports a change among the uuids of the type's read-only source fields;
     * the id field's uuid is passed to that check separately.
     */
    public boolean needsWriting(SupportsReadOnlyReplicatedRecordType recordType, RecordMap record) {
        return !supportsChangeTracking(record) ||
            getRecordIdValue(record, recordType.getRecordIdSourceField()) == null ||
            HiddenAttributes.anyBaseFieldChanged(
                record,
                getRecordTypeFieldUuids(recordType),
                recordType.getRecordIdSourceField().getUuid()
            );
    }

    // Remove fields from record map that have same values
    public Map<String, Value> removeUnneededFields(SupportsReadOnlyReplicatedRecordType recordType, RecordMap record, Session session) {
        // The fully qualified name is required because the mutate-package helper has the same
        // simple name as this class.
        Map<String, Value> validCastedFields = com.torneno.record.service.mutate.ChangeTrackingHelper.getValidCastedFields(record, recordType, session);
        ReadOnlyRecordSourceField recordIdSourceField = recordType.getRecordIdSourceField();
        if(!supportsChangeTracking(record) || isInsert(recordIdSourceField, record)) {
            return validCastedFields;
        }
        // If this is an update, keep only the record id field and the fields whose values changed.
        return validCastedFields.entrySet().stream()
            .filter(field -> shouldFieldBeRetained(field.getKey(), record, recordIdSourceField))
            .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    Map.Entry::getValue,
                    (val1, val2) -> val1,
                    LinkedHashMap::new
                ));
    }

    private List<String> getRecordTypeFieldUuids(SupportsReadOnlyReplicatedRecordType recordType) {
        return recordType
            .getSourceConfiguration()
            .getSourceFieldsReadOnly().stream().map(ReadOnlyRecordSourceField::getUuid)
            .collect(Collectors.toList());
    }

    // A record is an insert when it has no record id or its record id changed
    public boolean isInsert(ReadOnlyRecordSourceField recordIdSourceField, RecordMap record) {
        // A null id returns true before the version is read; the id-changed check is consulted
        // only when tracking is on.
        return getRecordIdValue(record, recordIdSourceField) == null ||
            (
                supportsChangeTracking(record) &&
                HiddenAttributes.isRecordIdFieldChanged(record, recordIdSourceField.getUuid())
            );
    }

    private Object getRecordIdValue(RecordMap record, ReadOnlyRecordSourceField recordIdSourceField) {
        // A missing entry and a Value whose isNull() is true both become null, so callers treat
        // them alike.
        Value idValue = record.get(recordIdSourceField.getUuid());
        return idValue != null && !idValue.isNull() ? idValue.getValue() : null;
    }

    private boolean supportsChangeTracking(RecordMap record) {
        return supportsChangeTracking(
            HiddenAttributes.getVersion(record)
        );
    }

    /**
     * The id field is kept even when it is unchanged, so every update map still carries the record
     * id.
     */
    private boolean shouldFieldBeRetained(String fieldUuid, RecordMap record, ReadOnlyRecordSourceField recordIdSourceField) {
        return fieldUuid.equals(recordIdSourceField.getUuid()) || HiddenAttributes.isKeyChanged(record, fieldUuid);
    }
}
