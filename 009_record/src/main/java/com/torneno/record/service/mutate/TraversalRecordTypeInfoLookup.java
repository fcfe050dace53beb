/*
 * Resolves record types by UUID during a record mutation traversal and checks that a type taking
 * part in a write is replicated, backed by an RDBMS table and has valid synced data. The first
 * record type that misses the cache sets the base source system key.
 * recordTypeHasDifferentSourceSystem and createUuidToValidatedRecordType both compare other types
 * against that key. Only lookups made with validation are cached.
 */
package com.torneno.record.service.mutate;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

class TraversalRecordTypeInfoLookup {

    /**
     * Holds only entries that passed validation; unvalidated lookups are rebuilt on every call and
     * never stored here.
     */
    private final Map<String, TraversalRecordTypeInfo> uuidToRecordTypeInfo =
            new HashMap<>();

    private final ReplicatedRecordTypeLookup recordTypeLookup;

    private final SyncedDataValidityHelper syncedDataValidityHelper;

    private final SourceTableUrnParser sourceTableUrnParser;

    /**
     * Null until the first cache miss, validated or not, and empty when that type has no record
     * source.
     */
    private String baseRecordTypeSourceSystemKey;

    TraversalRecordTypeInfoLookup(ReplicatedRecordTypeLookup recordTypeLookup,
                                  SyncedDataValidityHelper syncedDataValidityHelper,
                                  SourceTableUrnParser sourceTableUrnParser) {
        this.recordTypeLookup = recordTypeLookup;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
        this.sourceTableUrnParser = sourceTableUrnParser;
    }

    /**
     * On a miss it loads the type read-only, parses the source system key from its source table
     * URN and builds new info. With shouldValidate a failed check throws before caching; without
     * it the info is returned but not stored.
     */
    TraversalRecordTypeInfo getRecordTypeInfoByUuid(String recordTypeUuid, boolean shouldValidate) {
        try {
            TraversalRecordTypeInfo info = uuidToRecordTypeInfo.get(recordTypeUuid);
            if (info == null) {
                SupportsReadOnlyReplicatedRecordType recordType =
                        recordTypeLookup.getByUuid_readOnly(recordTypeUuid);
                ReadOnlyRecordSource recordSource = recordType.getSourceConfiguration();
                String sourceSystemKey = "";

                // record types may have no record source
                if (recordSource != null) {
                    sourceSystemKey = sourceTableUrnParser.parse(recordSource).getSourceSystemKey();
                }

                if (baseRecordTypeSourceSystemKey == null) {
                    // If we haven't yet set the baseRecordTypeSourceSystemKey, do so
                    baseRecordTypeSourceSystemKey = sourceSystemKey;
                }
                info = new TraversalRecordTypeInfo(recordType,
                        recordType.getRecordRelationshipCfgsReadOnly(),
                        sourceSystemKey);
                if (shouldValidate) {
                    validateRecordTypeIsSyncedRdbms(recordType);
                    uuidToRecordTypeInfo.put(recordTypeUuid, info);
                }
            }
            return info;
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            throw new RecordMutationValidationException(e,
                    ErrorCode.RECORD_MUTATION_RECORD_INPUT_DOES_NOT_EXIST);
        }

    }

    SupportsReadOnlyReplicatedRecordType getRecordTypeByUuid(String recordTypeUuid) {
        return getRecordTypeInfoByUuid(recordTypeUuid, true).getRecordType();
    }

    /**
     * Uses an unvalidated lookup, so unsynced types do not throw here; true also when one type has
     * a source and the base does not.
     */
    boolean recordTypeHasDifferentSourceSystem(SupportsReadOnlyReplicatedRecordType recordType) {
        String sourceSystemKey = getRecordTypeInfoByUuid(recordType.getUuid(), false)
                .getSourceSystemKey();
        return !sourceSystemKey.equals(baseRecordTypeSourceSystemKey);
    }

    /**
     * Requires a non-null source configuration; only RDBMS_TABLE counts as writable.
     */
    boolean isSourceWritable(SupportsReadOnlyReplicatedRecordType recordType) {
        return recordType.getSourceConfiguration().getSourceType() == RecordSourceType.RDBMS_TABLE;
    }

    /**
     * A type that is not replicated, has no source or is not an RDBMS table gets
     * NOT_SYNCED_OR_RDMBS_BACKED; a replicated RDBMS type with invalid sync data gets
     * SYNC_INVALID.
     */
    private void validateRecordTypeIsSyncedRdbms(SupportsReadOnlyReplicatedRecordType recordType) {
        final String recordTypeName = recordType.getName();
        final ReadOnlyRecordSource recordSource = recordType.getSourceConfiguration();
        if (recordType.getIsReplicaEnabled()
                && recordSource != null
                && recordSource.getSourceType() == RecordSourceType.RDBMS_TABLE) {
            if (!syncedDataValidityHelper.isValid(recordType.getUuid())) {
                throw new RecordMutationValidationException(
                        ErrorCode.RECORD_UPDATE_RECORD_TYPE_SYNC_INVALID, recordTypeName);
            }
        } else {
            throw new RecordMutationValidationException(
                    ErrorCode.RECORD_UPDATE_RECORD_TYPE_NOT_SYNCED_OR_RDMBS_BACKED, recordTypeName);
        }
    }

    /**
     * Builds a new map from the validated cache, leaving out validated types whose source system
     * key differs from the base.
     */
    Map<String, SupportsReadOnlyReplicatedRecordType> createUuidToValidatedRecordType() {
        return uuidToRecordTypeInfo.entrySet().stream()
                .filter(info -> info.getValue().getSourceSystemKey().equals(baseRecordTypeSourceSystemKey))
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getRecordType()));

    }
}
