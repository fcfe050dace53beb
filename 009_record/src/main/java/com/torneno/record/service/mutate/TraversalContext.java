package com.torneno.record.service.mutate;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.service.mutate.traversalpath.TraversalPath;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Collects the upserts and deletes found during traversal. Upserts for the same record are merged,
 * matched by record type uuid and id, or by record map instance when there is no id.
 */
class TraversalContext {
    private final List<RecordDataUpsert> allUpserts;
    private final List<RecordDataDelete> allDeletes;

    // Maps each record map (by identity) to the upsert it contributed to.
    private final Map<RecordMap, RecordDataUpsert> recordMapToDataUpsert;
    // Identifier to data upsert, where an identifier is a combination of
    // * RecordType uuid
    // * PK value
    // Only contains upserts whose PK value is present.
    private final Map<String, RecordDataUpsert> updatesByRecordIdentifier;

    TraversalContext() {
        this.allUpserts = new ArrayList<>();
        this.allDeletes = new ArrayList<>();
        // Keyed by reference, so two record maps with equal contents are separate entries.
        this.recordMapToDataUpsert = new IdentityHashMap<>();
        this.updatesByRecordIdentifier = new HashMap<>();
    }

    int getAllMutationsCount() {
        return allUpserts.size() + allDeletes.size();
    }

    List<RecordDataUpsert> getAllUpserts() {
        return Collections.unmodifiableList(allUpserts);
    }

    List<RecordDataDelete> getAllDeletes() {
        return Collections.unmodifiableList(allDeletes);
    }

    RecordDataUpsert getUpsert(RecordMap recordMap) {
        return recordMapToDataUpsert.get(recordMap);
    }

    void addDelete(RecordDataDelete delete) {
        allDeletes.add(delete);
    }

    /**
     * Bypasses both lookup maps, so later upserts for the same record are never merged into this
     * one.
     */
    void addUpsert(RecordDataUpsert upsert) {
        allUpserts.add(upsert);
    }

    /**
     * Adds the given upsert, or coalesces it into an existing upsert for the same record.
     *
     * * (a) If there is no existing upsert for the same record identifier (or, without an identifier, for the same
     *   record map), adds this upsert to the traversal context and records it in the lookup maps. Return the given upsert.
     * * (b) Otherwise, checks the given upsert for conflicts with the existing upsert and coalesces its values into the
     *   existing upsert. Maps the record map to the existing upsert. Return the existing upsert.
     *
     * @param newUpsert upsert to add
     * @param recordMap record map that this upsert was constructed from
     * @param traversalPath traversalPath to help construct error message
     * @return the upsert that the given upsert got coalesced into
     */
    RecordDataUpsert addUpsert(RecordDataUpsert newUpsert, RecordMap recordMap, TraversalPath traversalPath) {
        String recordIdentifier = recordIdentifier(newUpsert);
        RecordDataUpsert mappedUpsert = recordMapToDataUpsert.get(recordMap);

        // If there is no recordIdentifier, then we don't know which upsert is being described by this record map
        // unless we've seen the recordMap in the traversal context before (and added it to the map).
        // If the recordIdentifier is null and the recordMap has not been seen before, this upsert is definitely case (a).
        if (recordIdentifier == null && mappedUpsert == null) {
            allUpserts.add(newUpsert);
            recordMapToDataUpsert.put(recordMap, newUpsert);

            return newUpsert;
        }

        // With a non-null identifier only the identifier map is consulted. A record map seen
        // before under another identifier does not make this a merge.
        RecordDataUpsert existingUpsert = chooseExistingUpsert(recordIdentifier, mappedUpsert);

        // This is case (a) for non-null recordIdentifier values: no upsert with the same
        // recordIdentifier has been added yet.
        if (existingUpsert == null) {
            allUpserts.add(newUpsert); // (a)
            updatesByRecordIdentifier.put(recordIdentifier, newUpsert);
            recordMapToDataUpsert.put(recordMap, newUpsert);

            return newUpsert;
        }

        // case (b) is handled by passing in the existing upsert.
        recordMapToDataUpsert.put(recordMap, existingUpsert);
        validateConflictingUpdates(newUpsert, existingUpsert, traversalPath);
        return coalesceNewUpsertIntoExisting(newUpsert, existingUpsert);
    }

    /*
     * Throws if existingUpsert and newUpsert make conflicting edits to the same fields. Conflicts on fk fields
     * get a relationship-specific error.
     */
    private static void validateConflictingUpdates(RecordDataUpsert newUpsert, RecordDataUpsert existingUpsert, TraversalPath traversalPath) {
        // Relationship conflicts are looked for only among the fields already found conflicting.
        List<String> conflictingFields = existingUpsert.getConflictingFields(newUpsert);

        if (!conflictingFields.isEmpty()) {
            // Conflicting fk field edits get a different message than the non-fk edits
            List<String> upsertConflictViaRelationship = existingUpsert.getConflictingFieldsViaRelationship(newUpsert, conflictingFields);
            if (!upsertConflictViaRelationship.isEmpty()) {
                // report the first conflicting field
                String conflictingFkFieldUuid = upsertConflictViaRelationship.get(0);
                String conflictingFieldName = getFieldNameFromUuid(existingUpsert, conflictingFkFieldUuid);
                throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_CONFLICTING_RELATIONSHIP_CHANGE, new Object[]{conflictingFieldName, traversalPath.toString()});
            }
            // report the first conflicting field
            String conflictingUuid = conflictingFields.get(0);
            String conflictingFieldName = getFieldNameFromUuid(existingUpsert, conflictingUuid);
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_CONFLICTING_FIELD_CHANGE, new Object[]{conflictingFieldName, traversalPath.toString()});
        }
    }

    private static String getFieldNameFromUuid(RecordDataUpsert existingUpsert, String conflictingUuid) {
         // Throws IllegalArgumentException when the uuid is not among the record type's source
         // fields.
         return existingUpsert.getRecordType().getSourceConfiguration().getSourceFieldsReadOnly().stream()
                .filter(field -> field.getUuid().equals(conflictingUuid))
                .map(ReadOnlyRecordSourceField::getFieldName)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("No field with uuid (%s) exists", conflictingUuid)));
    }

    private RecordDataUpsert chooseExistingUpsert(String recordIdentifier, RecordDataUpsert mappedUpsert) {
        RecordDataUpsert existingUpsert;
        if (recordIdentifier == null) {
            existingUpsert = mappedUpsert;
        } else {
            existingUpsert = updatesByRecordIdentifier.get(recordIdentifier);
        }

        return existingUpsert;
    }

    private static RecordDataUpsert coalesceNewUpsertIntoExisting(RecordDataUpsert newUpsert, RecordDataUpsert existingUpsert) {
        // Once any merged upsert is an update, the result stays an update. The insert flag is
        // never set back to true.
        if (existingUpsert.isInsert() && !newUpsert.isInsert()) {
            existingUpsert.setIsInsert(false);
        }

        Map<String, Value> newUpsertFieldUuidToValue = new HashMap<>();
        Map<String, Value> existingFieldUuidToValue = existingUpsert.getFieldUuidToValue();
        Set<String> existingFkFieldUuids = existingUpsert.getFkFieldUuids();

        for (Map.Entry<String, Value> entry : newUpsert.getFieldUuidToValue().entrySet()) {
            Value fieldValue = entry.getValue();
            String fieldUuid = entry.getKey();

            // A null for a field the existing upsert already holds as an fk does not override it.
            // Example: existing {fk=7} merged with {fk=null, name="b"} gives {fk=7, name="b"}.
            if (existingFkFieldUuids.contains(fieldUuid) && fieldValue.isNull()) {
                // if the incoming upsert sets an existing fk field to null, keep the value
                // of the existing upsert for that field.
                newUpsertFieldUuidToValue.put(fieldUuid, existingFieldUuidToValue.get(fieldUuid));
            } else {
                newUpsertFieldUuidToValue.put(fieldUuid, fieldValue);
            }
        }

        existingUpsert.getFieldUuidToValue().putAll(newUpsertFieldUuidToValue);
        existingUpsert.addAllFkFieldUuids(newUpsert.getFkFieldUuids());

        return existingUpsert;
    }

    /**
     * Returns a string containing the record type uuid and id of the incoming upsert, or null if the id is null.
     * Used in lookup maps to uniquely identify a row in the system across all record types.
     */
    private static String recordIdentifier(RecordDataUpsert upsert) {
        // Example: type uuid "T" and id 42 give "T:42". The id's string form is used, so ids that
        // print alike collide.
        return Optional
                .ofNullable(upsert.getRecordIdValueAsObject())
                .map(id -> upsert.getRecordType().getUuid()+":"+id)
                .orElse(null);
    }
}
