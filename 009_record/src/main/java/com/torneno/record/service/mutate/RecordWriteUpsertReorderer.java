package com.torneno.record.service.mutate;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Splits each upsert so rows exist and unique fk fields are cleared before any fk value is
 * written. The output holds, for each input in turn, its upsert without fks and any set-null
 * upserts. All upserts with fk values come last, in the order they were created.
 */
public class RecordWriteUpsertReorderer {
    private final SourceTableUrnParser sourceTableUrnParser;

    public RecordWriteUpsertReorderer(SourceTableUrnParser sourceTableUrnParser) {
        this.sourceTableUrnParser = sourceTableUrnParser;
    }

    /**
     * <p>
     * Splits each RecordDataUpsert into an upsert without fk fields and, where it sets fk fields, upserts that:
     * <p>
     * 1) assign null to unique fk fields of an existing record, so they are unlinked first.
     * 2) assign the fk values in a later upsert.
     * <p>
     * Reorders the upserts (and their dependent upserts) so that the upserts with fk values come after
     * all upserts without fks and all upserts clearing unique fk fields.
     *
     * @param allInitialUpserts upserts to reorder
     * @param recordTypesByUuid record types whose relationships determine the fk fields
     * @return reordered RecordDataUpserts
     */
    public List<RecordDataUpsert> reorderUpserts(List<RecordDataUpsert> allInitialUpserts, Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid) {
        List<RecordDataUpsert> reorderedUpserts = new ArrayList<>();
        List<RecordDataUpsert> upsertsWithFkValues = new ArrayList<>();

        // Built once from every record type, so a field uuid counts as an fk in any upsert whose
        // map holds it, whatever record type that upsert belongs to.
        Set<String> allFkFieldsFromTraversedRecordMaps = getAllFkFieldsFromTraversedRecordMaps(recordTypesByUuid);

        // keep track of mapping from original upsert to its upsert with fks, so an upsert that has
        // already been split is reused instead of being split again.
        Map<RecordDataUpsert, RecordDataUpsert> originalUpsertToUpsertWithFks = new IdentityHashMap<>();
        // The map is keyed by reference, so only the same upsert instance is reused. An upsert
        // already split as a dependent of an earlier input is not split again when it is reached
        // here.
        for (RecordDataUpsert upsert : allInitialUpserts) {
            FieldMapPair fieldMapPair = splitFieldUuidToValues(upsert, allFkFieldsFromTraversedRecordMaps);
            Map<String, Value> fieldUuidToValueWithoutFks = fieldMapPair.getFieldUuidToValueWithoutFks();
            Map<String, Value> fieldUuidToValueWithFks = fieldMapPair.getFieldUuidToValueWithFks();

            // this new upsert is the upsert with relationship edits removed, but otherwise the same values
            // as its corresponding original upsert, so clone its existing dependent upserts here and add to the new upsert.
            Map<String, List<RecordDataUpsert>> dependentUpsertsMap = new HashMap<>(upsert.getDependentUpserts());
            
            // We only create the upsertWithoutFks if the given propagation has non-FK field values we want to save.
            // Otherwise, the only thing it means to do is UPDATE the id value as received, which means that we can
            // skip creating an RecordDataUpsert.
            boolean upsertWithoutFksOnlyContainsUnchangedIdField = fieldUuidToValueWithoutFks.keySet().size() == 1 && fieldUuidToValueWithoutFks.keySet().contains(upsert.getRecordIdFieldUuid()) && !upsert.isInsert();

            // Stays null when the non-fk upsert is skipped. That also skips re-attaching the
            // original's dependents and the id wiring below.
            RecordDataUpsert upsertWithoutFks = null;

            // Example: an update with {id=5, fk=7} leaves {id=5} without fks, so no upsert is
            // built. An insert is never skipped, even if its non-fk map is empty.
            if(!upsertWithoutFksOnlyContainsUnchangedIdField) {
                // create the first upsert with no fk edits
                upsertWithoutFks = RecordDataUpsert.createUpsertWithNoRecordMap(upsert.getRecordType(),
                        sourceTableUrnParser, fieldUuidToValueWithoutFks, upsert.isInsert());
    
                reorderedUpserts.add(upsertWithoutFks);
    
                if (upsert.getRecordIdValueAsObject() == null) {
                    // If we're inserting this upsertWithoutFks, the original upsert depends on the id
                    // generated for it.
                    upsertWithoutFks.addDependentUpsert(upsertWithoutFks.getRecordIdFieldUuid(), upsert);
                }
    
                if (!dependentUpsertsMap.isEmpty()) {
                    createUpsertWithFksFromDependentUpserts(dependentUpsertsMap, upsertWithoutFks, allFkFieldsFromTraversedRecordMaps, originalUpsertToUpsertWithFks, upsertsWithFkValues, reorderedUpserts);
                }
            }

            // The fk part is only split when no earlier dependent pass has already split this same
            // upsert.
            if (!fieldUuidToValueWithFks.isEmpty() && !originalUpsertToUpsertWithFks.containsKey(upsert)) {
                // splits this upsert into two: one to clear the values and one to add the values.
                RecordDataUpsert upsertWithFkValues = splitAndProcessFkUpsert(upsert, fieldUuidToValueWithFks, reorderedUpserts);

                originalUpsertToUpsertWithFks.put(upsert, upsertWithFkValues);
                upsertsWithFkValues.add(upsertWithFkValues);
            }

            // When:
            // * upsertWithoutFks was created, and
            // * upsert has no ID yet, and
            // * upsert has a corresponding upsert with fk values
            //
            // WE NEED:
            // * the upsert with fk values to depend on upsertWithoutFks, so it gets the generated id
            RecordDataUpsert potentialUnconnectedUpsertWithFk = originalUpsertToUpsertWithFks.get(upsert);
            if (upsertWithoutFks != null && upsert.getRecordIdValueAsObject() == null && potentialUnconnectedUpsertWithFk != null) {
                upsertWithoutFks.addDependentUpsert(upsertWithoutFks.getRecordIdFieldUuid(), potentialUnconnectedUpsertWithFk);
            }
        }

        // Every fk-value upsert goes after all non-fk and set-null upserts, so the rows and
        // cleared unique fields exist before links are written.
        reorderedUpserts.addAll(upsertsWithFkValues);

        return reorderedUpserts;
    }

    /*
     * Assembles set of field uuids that take part in relationships: the target fields of cascading relationships
     * and the non-id source fields of one-to-one relationships. Used to track which fields may need to be reordered.
     */
    private Set<String> getAllFkFieldsFromTraversedRecordMaps(Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid) {
        Set<String> fkFields = new HashSet<>();

        for (SupportsReadOnlyReplicatedRecordType recordType : recordTypesByUuid.values()) {
            for (ReadOnlyRecordRelationship readOnlyRecordRelationship : recordType.getRecordRelationshipCfgsReadOnly()) {
                if (UpdateBehavior.CASCADING.equals(readOnlyRecordRelationship.getUpdateBehavior())) {
                    // The target field is added whatever record type it sits on, because the set
                    // is shared by all upserts.
                    fkFields.add(readOnlyRecordRelationship.getTargetRecordTypeFieldUuid());
                }
                
                if (RelationshipType.ONE_TO_ONE.equals(readOnlyRecordRelationship.getRelationshipType())) {
                    String sourceFieldUuid = readOnlyRecordRelationship.getSourceRecordTypeFieldUuid();
                    // get() throws if the relationship's source field is not on this record type.
                    ReadOnlyRecordSourceField sourceField = recordType
                            .getReadOnlyRecordFieldByUuid(sourceFieldUuid)
                            .get();
                    
                    // Id fields are left out because the split keeps the id apart and re-adds it
                    // to both halves.
                    if (!sourceField.getIsRecordId()) {
                        fkFields.add(sourceFieldUuid);
                    }
                }
            }
        }

        return fkFields;
    }

    /*
     * Iterates through the dependent upserts and, for each, reuses or creates its upsert with fk values
     * (adding any set-null upsert to reorderedUpsertsOut and the new upsert with fk values to
     * upsertsWithFkValuesOut). The upsert with fk values is added as a dependent upsert of upsertWithoutFks.
     */
    private void createUpsertWithFksFromDependentUpserts(Map<String, List<RecordDataUpsert>> dependentUpsertsMap, RecordDataUpsert upsertWithoutFks, Set<String> allFkFieldsFromTraversedRecordMaps, Map<RecordDataUpsert, RecordDataUpsert> originalUpsertToUpsertWithFksOut, List<RecordDataUpsert> upsertsWithFkValuesOut, List<RecordDataUpsert> reorderedUpsertsOut) {
        for (Map.Entry<String, List<RecordDataUpsert>> entry : dependentUpsertsMap.entrySet()) {
            List<RecordDataUpsert> dependentUpsertsList = entry.getValue();
            for (RecordDataUpsert dependentUpsert : dependentUpsertsList) {
                RecordDataUpsert upsertWithFkValues;
                if (!originalUpsertToUpsertWithFksOut.containsKey(dependentUpsert)) {
                    // Only the dependent's fk part is used here. Its non-fk values are not placed
                    // in any upsert by this method, and an empty fk map still yields an id-only
                    // values upsert.
                    Map<String, Value> fieldUuidToValueWithFks = splitFieldUuidToValues(dependentUpsert, allFkFieldsFromTraversedRecordMaps).getFieldUuidToValueWithFks();
                    upsertWithFkValues = splitAndProcessFkUpsert(dependentUpsert, fieldUuidToValueWithFks, reorderedUpsertsOut);
                    originalUpsertToUpsertWithFksOut.put(dependentUpsert, upsertWithFkValues);
                    upsertsWithFkValuesOut.add(upsertWithFkValues);
                } else {
                    upsertWithFkValues = originalUpsertToUpsertWithFksOut.get(dependentUpsert);
                }

                // Re-attached under the same key it had in the original dependent map.
                upsertWithoutFks.addDependentUpsert(entry.getKey(), upsertWithFkValues);
            }
        }
    }

    /**
     * The set-null upsert, if any, is appended to reorderedUpsertsOut at once, so it always
     * precedes every fk-value upsert.
     */
    private RecordDataUpsert splitAndProcessFkUpsert(RecordDataUpsert upsert, Map<String, Value> fieldUuidToValueWithFks, List<RecordDataUpsert> reorderedUpsertsOut) {
        FkUpsertPair fkUpsertPair = splitFKUpserts(upsert, fieldUuidToValueWithFks);
        if (fkUpsertPair.getSetNullFkUpsert() != null) {
            reorderedUpsertsOut.add(fkUpsertPair.getSetNullFkUpsert());
        }

        // the set-null upsert goes into reorderedUpsertsOut right away; the set-values upsert is returned to the caller
        return fkUpsertPair.getSetValuesFkUpsert();
    }

    /**
     * The id is filtered out here and re-added only when non-null. Example: {id=5, name="a", fk=7}
     * gives {name, id=5} and {fk=7, id=5}. With a null id it gives {name} and {fk=7}.
     */
    private FieldMapPair splitFieldUuidToValues(RecordDataUpsert upsert, Set<String> allFkFieldsFromTraversedRecordMaps) {
        Map<String, Value> fieldUuidToValueWithoutFks = new HashMap<>();
        Map<String, Value> fieldUuidToValueWithFks = new HashMap<>();
        String recordIdFieldUuid = upsert.getRecordIdFieldUuid();

        upsert.getFieldUuidToValue().entrySet().stream()
                .filter(entry -> !entry.getKey().equals(recordIdFieldUuid))
                .forEach(entry -> {
                    String fieldUuid = entry.getKey();
                    Value fieldValue = entry.getValue();

                    if (allFkFieldsFromTraversedRecordMaps.contains(fieldUuid)) {
                        fieldUuidToValueWithFks.put(fieldUuid, fieldValue);
                    } else {
                        fieldUuidToValueWithoutFks.put(fieldUuid, fieldValue);
                    }
                });

        // A non-null id always goes into fieldUuidToValueWithoutFks, so the split upserts
        // update the same row rather than insert new ones.
        Value recordIdValue = upsert.getRecordIdValueAsValue();
        if (!Value.isNull(recordIdValue)) {
            fieldUuidToValueWithoutFks.put(recordIdFieldUuid, recordIdValue);
            // With no fk values the fk map stays empty, so callers can test isEmpty() to know
            // nothing needs splitting.
            if (!fieldUuidToValueWithFks.isEmpty()) {
                // The fk-setting upsert also needs the primary key to reference the record it's updating.
                fieldUuidToValueWithFks.put(recordIdFieldUuid, recordIdValue);
            }
        }

        return new FieldMapPair(fieldUuidToValueWithoutFks, fieldUuidToValueWithFks);
    }

    /*
     * Splits incoming upsert into a "clear fk refs" upsert and "value fk refs" upsert. The "clear fk refs"
     * upsert nulls out the unique fk fields that get a value, and is only created if there are any.
     *
     * If the given upsert is an insert, it does not need to be split into multiple upserts, so only the "value fk refs" upsert is returned.
     */
    private FkUpsertPair splitFKUpserts(RecordDataUpsert upsert, Map<String, Value> fieldUuidToValueWithFks) {
        // An insert has no existing row to unlink. Its values upsert is built with the insert flag
        // false, so it updates the row created by the non-fk insert.
        if (upsert.isInsert()) {
            // insertions do not need to be split up into multiple pieces
            RecordDataUpsert upsertWithFkValues = RecordDataUpsert.createUpsertWithNoRecordMap(upsert.getRecordType(),
                    sourceTableUrnParser, fieldUuidToValueWithFks, false);

            return new FkUpsertPair(null, upsertWithFkValues);
        }

        Map<String, Value> fieldUuidToNullFkValue = new HashMap<>();
        Map<String, Value> fieldUuidToNonNullFkValues = new HashMap<>();

        String recordIdFieldUuid = upsert.getRecordIdFieldUuid();
        fieldUuidToValueWithFks.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(recordIdFieldUuid))
                .forEach(entry -> {
                    String fieldUuid = entry.getKey();
                    Value fieldValue = entry.getValue();

                    ReadOnlyRecordSourceField field = upsert.getRecordType().getReadOnlyRecordFieldByUuid(fieldUuid).get();
                    // The sentinel counts as a value even if isNull() would report it null.
                    // Non-unique fk fields are never cleared first; they go only into the values
                    // upsert.
                    if ((!fieldValue.isNull() || RecordDataUpsert.FK_FIELD_AUTOGEN_ID_SENTINEL_VALUE.equals(fieldValue)) && field.getIsUnique()) {
                        // If fields are not null, or if they're the sentinel indicating "please give me the new id but I can't give it to you
                        // yet", and if they're unique fks, add to the list of fields to null out for the first upsert.
                        fieldUuidToNullFkValue.put(fieldUuid, null);
                    }

                    // Every fk value, nulls included, goes into the values upsert.
                    fieldUuidToNonNullFkValues.put(fieldUuid, fieldValue);
                });

        // Both upserts reference the record being updated by its id.
        Value recordIdValue = upsert.getRecordIdValueAsValue();
        fieldUuidToNullFkValue.put(recordIdFieldUuid, recordIdValue);
        fieldUuidToNonNullFkValues.put(recordIdFieldUuid, recordIdValue);

        // no null fk upsert is necessary if to null fks has a length of 1 (we didn't clear any unique relationships)
        RecordDataUpsert setNullFkUpsert = null;
        // The id entry is always present, so size 1 means no unique field needs clearing. {id=5}
        // gives no set-null upsert; {id=5, fk=null} gives one.
        if (fieldUuidToNullFkValue.size() > 1) {
            setNullFkUpsert = RecordDataUpsert.createUpsertWithNoRecordMap(upsert.getRecordType(), sourceTableUrnParser, fieldUuidToNullFkValue, false);
        }

        RecordDataUpsert setValuesFkUpsert = RecordDataUpsert.createUpsertWithNoRecordMap(upsert.getRecordType(), sourceTableUrnParser, fieldUuidToNonNullFkValues, false);
        return new FkUpsertPair(setNullFkUpsert, setValuesFkUpsert);
    }

    private static final class FieldMapPair {
        private final Map<String, Value> fieldUuidToValueWithoutFks;
        private final Map<String, Value> fieldUuidToValueWithFks;

        public FieldMapPair(Map<String, Value> fieldUuidToValueWithoutFks, Map<String, Value> fieldUuidToValueWithFks) {
            this.fieldUuidToValueWithoutFks = fieldUuidToValueWithoutFks;
            this.fieldUuidToValueWithFks = fieldUuidToValueWithFks;
        }

        public Map<String, Value> getFieldUuidToValueWithoutFks() {
            return fieldUuidToValueWithoutFks;
        }

        public Map<String, Value> getFieldUuidToValueWithFks() {
            return fieldUuidToValueWithFks;
        }
    }

    private static final class FkUpsertPair {
        private final RecordDataUpsert setNullFkUpsert;
        private final RecordDataUpsert setValuesFkUpsert;

        public FkUpsertPair(RecordDataUpsert setNullFkUpsert, RecordDataUpsert setValuesFkUpsert) {
            this.setNullFkUpsert = setNullFkUpsert;
            this.setValuesFkUpsert = setValuesFkUpsert;
        }

        public RecordDataUpsert getSetNullFkUpsert() {
            return setNullFkUpsert;
        }

        public RecordDataUpsert getSetValuesFkUpsert() {
            return setValuesFkUpsert;
        }
    }
}
