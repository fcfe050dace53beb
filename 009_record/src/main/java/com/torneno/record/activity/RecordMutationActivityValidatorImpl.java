/*
 * Validates the input of a record write or delete activity and returns a result object instead of
 * throwing. The input is cast by action, then checked in this order: row limit, record types, then
 * record map structure. The first failing check ends validation. Record type lookups made during
 * one validation are cached in a map on the instance, and that map is cleared when each call ends.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.RecordMutationAction;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RecordMutationActivityValidatorImpl implements RecordMutationActivityValidator {
    private final ReplicatedRecordTypeLookup recordTypeLookup;
    private final SyncedDataValidityHelper syncedDataValidityHelper;
    private final SyncConfig syncConfig;

    /**
     * Holds the record types looked up by lookupRecordType, keyed by UUID, so one validation
     * fetches each type only once. validateRecordMapInputs empties it in its finally block.
     */
    Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid = new HashMap<>();

    public RecordMutationActivityValidatorImpl(ReplicatedRecordTypeLookup recordTypeLookup,
            SyncedDataValidityHelper syncedDataValidityHelper,
            SyncConfig syncConfig) {
        this.recordTypeLookup = recordTypeLookup;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
        this.syncConfig = syncConfig;
    }

    /**
     * Any action other than WRITE uses the delete cast rules. A delete with null input therefore
     * yields an empty list, which passes every later check and gives a success result.
     */
    @Override
    public RecordMutationInputValidationResult validateRecordMapInputs(
            Value<?> recordsValue,
            RecordMutationAction action) {
        List<RecordMap> recordMaps = null;
        try {
            if (RecordMutationAction.WRITE.equals(action)) {
                recordMaps = RecordMapCastingUtils.castToRecordMapForWrite(recordsValue);
            } else {
                recordMaps = RecordMapCastingUtils.castToRecordMapForDelete(recordsValue);
            }
            validateMaxRows(recordMaps, action);
            validateRecordTypes(recordMaps);
            validateRecordMapStructure(recordMaps);
        } catch (RecordMutationValidationException e) {
            // recordMaps is still null here if the cast itself threw, so the error result then
            // carries no records.
            return RecordMutationInputValidationResult.errorResult(recordMaps, e);
        } finally {
            // Runs on both success and error, so cached record types never carry over into the
            // next validation.
            recordTypesByUuid.clear();
        }
        return RecordMutationInputValidationResult.successResult(recordMaps);
    }

    /**
     * Returns the cached type when there is one. Otherwise it fetches the type and caches it. A
     * type that is not found, or that the caller may not read, becomes a validation error saying
     * the record input does not exist.
     */
    private SupportsReadOnlyReplicatedRecordType lookupRecordType(String recordTypeUuid) {
        SupportsReadOnlyReplicatedRecordType recordType = recordTypesByUuid.get(recordTypeUuid);
        if (recordType != null) {
            return recordType;
        }
        try {
            recordType = recordTypeLookup.getByUuid_readOnly(recordTypeUuid);
            recordTypesByUuid.put(recordTypeUuid, recordType);
            return recordType;
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            throw new RecordMutationValidationException(e, ErrorCode.RECORD_MUTATION_RECORD_INPUT_DOES_NOT_EXIST);
        }
    }

    /**
     * The two errors carry different numbers. Take a limit of 1000 and 1500 records: a write
     * reports 1500, the actual row count, while a delete reports 1000, the limit.
     */
    private void validateMaxRows(List<RecordMap> recordMaps, RecordMutationAction action) {
        if (recordMaps.size() > syncConfig.getMaxNumRowUpdatesWithBatching()) {
            if (RecordMutationAction.WRITE.equals(action)) {
                throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INPUT_TOO_MANY_ROWS, recordMaps.size());
            } else {
                throw new RecordMutationValidationException(ErrorCode.RECORD_DELETE_INPUT_TOO_MANY_ROWS,
                        syncConfig.getMaxNumRowUpdatesWithBatching());
            }
        }
    }

    /**
     * A record map with no entries is rejected. This runs after the type checks, so an empty map
     * in a list with a bad type reports the type error first.
     */
    private void validateRecordMapStructure(List<RecordMap> recordMaps) {
        for (RecordMap recordMap : recordMaps) {
            if (recordMap.isEmpty()) {
                throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_EMPTY_INPUT);
            }
        }
    }

    /**
     * Records are grouped by record type UUID. An empty list makes no groups, so every check
     * passes.
     */
    private void validateRecordTypes(List<RecordMap> recordMaps) {
        Map<String, List<RecordMap>> recordTypeUuidToRecordMaps = recordMaps.stream().collect(Collectors.groupingBy(RecordMap::getRecordTypeUuid));

        if (recordTypeUuidToRecordMaps.size() > 1) {
            // Building the error message looks up every type. An unknown type in a mixed batch
            // therefore gives the does-not-exist error instead of the multiple-types error.
            List<String> list = recordTypeUuidToRecordMaps.keySet().stream()
                    .map(key -> lookupRecordType(key).getName())
                    .collect(Collectors.toList());
            // Names are joined with ", ", for example "Customer, Order". Their order follows the
            // grouping map's key order, which is not fixed.
            throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_MULTIPLE_RECORD_TYPES, String.join(", ", list));
        }

        // After the size check above there is at most one group. The type must be replica-enabled,
        // must have valid synced data and must be sourced from an RDBMS table.
        for (Map.Entry<String, List<RecordMap>> rtUuidAndRecordsEntry : recordTypeUuidToRecordMaps.entrySet()) {
            SupportsReadOnlyReplicatedRecordType recordType = lookupRecordType(rtUuidAndRecordsEntry.getKey());
            if (!recordType.getIsReplicaEnabled()) {
                throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_INVALID_RECORD_TYPE_INPUT);
            }
            if (!syncedDataValidityHelper.isValid(recordType.getUuid())) {
                throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_INPUT_SYNC_INVALID);
            }
            if (!RecordSourceType.RDBMS_TABLE.equals(recordType.getSourceConfiguration().getSourceType())) {
                throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_INVALID_RECORD_TYPE_INPUT);
            }

            checkDuplicateIds(recordType, rtUuidAndRecordsEntry.getValue());
        }
    }

    /**
     * Only non-null IDs are compared, so any number of records without an ID pass. For example,
     * IDs 5, 5 and null give a count of 2 but a set size of 1, so a duplicate error is thrown.
     */
    private void checkDuplicateIds(SupportsReadOnlyReplicatedRecordType recordType, List<RecordMap> recordMapsForRecordType) {
        ReadOnlyRecordSourceField idField = recordType.getRecordIdSourceField();

        // Keep track of the # of record maps with non-null ids and how many unique values they have in the set.
        // If they diverge, then there must be duplicates somewhere.
        int numRecordMapsWithNonNullIds = 0;
        Set<Object> distinctNonNullIds = Sets.newHashSetWithExpectedSize(recordMapsForRecordType.size());
        for (RecordMap recordMap : recordMapsForRecordType) {
            Value<?> idValue = recordMap.get(idField.getUuid());
            if (!Value.isNull(idValue)) {
                numRecordMapsWithNonNullIds++;
                distinctNonNullIds.add(idValue);
            }
        }
        if (distinctNonNullIds.size() != numRecordMapsWithNonNullIds) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_DUPLICATE_RECORD_ID);
        }
    }
}
