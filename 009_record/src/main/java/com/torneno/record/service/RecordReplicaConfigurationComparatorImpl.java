package com.torneno.record.service;

import static com.torneno.record.service.RecordReplicaConfigurationComparatorLoggingString.ERROR_PARSING_RECORD_SOURCES;
import static com.torneno.record.service.RecordReplicaConfigurationComparatorLoggingString.INCREMENTAL_SYNC_DATA_CONFIGURATION_NOT_CURRENT_RECORD_FIELD;
import static com.torneno.record.service.RecordReplicaConfigurationComparatorLoggingString.INCREMENTAL_SYNC_DATA_CONFIGURATION_NOT_CURRENT_RECORD_TYPE;
import static com.torneno.record.service.RecordReplicaConfigurationComparatorLoggingString.SYNC_LATEST_DATA_CONFIGURATION_NOT_CURRENT_RECORD_FIELD;
import static com.torneno.record.service.RecordReplicaConfigurationComparatorLoggingString.SYNC_LATEST_DATA_CONFIGURATION_NOT_CURRENT_RECORD_TYPE;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.datasync.error.DataModelChangedException;
import com.torneno.record.datasync.error.InvalidRollingSyncSortFieldException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.sources.FieldAttribute;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schedule.ReadOnlyRecordSourceRefreshSchedule;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Decides whether a record type's replica sync configuration still matches its persisted version,
 * and whether a change needs a fresh replica build instead of an incremental sync.
 */
public class RecordReplicaConfigurationComparatorImpl implements RecordReplicaConfigurationComparator {
    private static final LoggerProvider LOG = LoggerProvider.get(RecordReplicaConfigurationComparatorImpl.class);
    private ReplicatedRecordTypeLookup replicatedRecordTypeLookup;

    private final SourceTableUrnParser sourceTableUrnParser;
    private FeatureToggleClient featureToggleClient;

    public RecordReplicaConfigurationComparatorImpl(SourceTableUrnParser sourceTableUrnParser,
                                                    FeatureToggleClient featureToggleClient) {
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * Set through a lazy setter rather than the constructor. Only the one-argument
     * isReplicaConfigurationCurrent reads it, through getPersistedRecordTypeForRecordType.
     */
    @Autowired
    @Lazy
    public void setReplicatedRecordTypeLookup(ReplicatedRecordTypeLookup replicatedRecordTypeLookup) {
        this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
    }

    /**
     * The method takes in the record type and determines if the replica sync configuration is current or not. The
     * criteria for this determination is that it compares each of the configuration details with those of the
     * persisted record type to see if they are the same, including the underlying sources.
     *
     * @param recordType The type of record that is being checked to ensure the replica configuration is the same to the one in the db.
     * @throws InsufficientPrivilegesException When the user does not have privilege on a get in the method this exception will be thrown.
     */
    public boolean isReplicaConfigurationCurrent(SupportsReadOnlyReplicatedRecordType recordType) throws InsufficientPrivilegesException {
        // These cheap checks run before the persisted lookup. A disabled replica or a missing
        // source is never current, so no read is made for them.
        if (!recordType.getIsReplicaEnabled() || recordType.getSourceConfiguration() == null) {
            return false;
        }
        SupportsReadOnlyReplicatedRecordType persistedRecordType = getPersistedRecordTypeForRecordType(recordType);
        // A record type that cannot be found counts as not current rather than as an error.
        // Privilege failures still propagate to the caller.
        if (persistedRecordType == null) {
            return false;
        }
        return isReplicaConfigurationCurrent(recordType, persistedRecordType);
    }

    @Override
    public boolean isReplicaConfigurationCurrent(
            SupportsReadOnlyReplicatedRecordType recordType,
            SupportsReadOnlyReplicatedRecordType persistedRecordType) {
        ReadOnlyRecordSource source = recordType.getSourceConfiguration();
        ReadOnlyRecordSource persistedSource = persistedRecordType.getSourceConfiguration();

        // Both sides need replication enabled and a source. Otherwise the result is false whatever
        // the other settings are.
        if (!recordType.getIsReplicaEnabled() || source == null) {
            return false;
        }

        if (!persistedRecordType.getIsReplicaEnabled() || persistedSource == null) {
            return false;
        }

        //Checks the UUID, SourceType and Filter for the source
        if (!Objects.equals(persistedSource.getUuid(), source.getUuid()) ||
                !Objects.equals(persistedSource.getSourceType(), source.getSourceType()) ||
                !Strings.equalsIgnoreEmpty(persistedSource.getSourceFilterExpr(), source.getSourceFilterExpr()) ||
                !areSourcesEqual(persistedSource, source)) {
            // Any source difference makes the configuration stale. areSourcesEqual falls back to
            // comparing source UUIDs when either source cannot be parsed.
            return false;
        }

        // Objects.equals treats null on both sides as equal, but null against false counts as a
        // change.
        if (!Objects.equals(recordType.getUsesRollingSyncLimit(), persistedRecordType.getUsesRollingSyncLimit())) {
            LOG.nonSensitive().debug(SYNC_LATEST_DATA_CONFIGURATION_NOT_CURRENT_RECORD_TYPE, recordType.getUuid());
            return false;
        }

        // Compare the incremental sync configurations
        ReadOnlyRecordSourceRefreshSchedule incrementalRefreshSchedule = recordType.getSourceConfiguration().getIncrementalRefreshSchedule();
        // The activation flag is compared only when both sides have an incremental schedule. A
        // schedule present on just one side does not by itself make the configuration stale.
        ReadOnlyRecordSourceRefreshSchedule persistedIncrementalRefreshSchedule = persistedRecordType.getSourceConfiguration().getIncrementalRefreshSchedule();

        if (Objects.nonNull(incrementalRefreshSchedule) && Objects.nonNull(persistedIncrementalRefreshSchedule)) {
            if (!Objects.equals(recordType.getSourceConfiguration().getIncrementalRefreshSchedule().isActivated(),
                    persistedRecordType.getSourceConfiguration().getIncrementalRefreshSchedule().isActivated())) {
                LOG.nonSensitive().debug(INCREMENTAL_SYNC_DATA_CONFIGURATION_NOT_CURRENT_RECORD_TYPE, recordType.getUuid());
                return false;
            }
        }

        // Query-time custom fields are left out of both maps, so adding or editing them never
        // marks the configuration stale.
        Map<String, ReadOnlyRecordSourceField> recordFields = getRecordFieldsMappedByUuid(recordType);
        Map<String, ReadOnlyRecordSourceField> persistedRecordFields = getRecordFieldsMappedByUuid(persistedRecordType);

        // Once the UUID sets match, the get inside the loop always finds a persisted field.
        if (!Objects.equals(persistedRecordFields.keySet(), recordFields.keySet())) {
            return false;
        }

        for (Map.Entry<String, ReadOnlyRecordSourceField> entry : recordFields.entrySet()) {
            String recordFieldUuid = entry.getKey();
            ReadOnlyRecordSourceField recordField = entry.getValue();
            ReadOnlyRecordSourceField persistedRecordField = persistedRecordFields.get(recordFieldUuid);

            // Indexability counts only while the smart-search toggle is on, and only when the
            // field is now indexable. Turning indexing off does not make the configuration stale.
            if (!Strings.equalsIgnoreEmpty(persistedRecordField.getSourceFieldName(), recordField.getSourceFieldName()) ||
                    !Objects.equals(persistedRecordField.getType(), recordField.getType()) ||
                    !Objects.equals(persistedRecordField.getSubType(), recordField.getSubType()) ||
                    !Objects.equals(persistedRecordField.getIsRecordId(), recordField.getIsRecordId()) ||
                    !Objects.equals(persistedRecordField.getIsUnique(), recordField.getIsUnique()) ||
                    !Objects.equals(persistedRecordField.getIsCustomField(), recordField.getIsCustomField()) ||
                    !Strings.equalsIgnoreEmpty(persistedRecordField.getCustomFieldExpr(), recordField.getCustomFieldExpr()) ||
                    (featureToggleClient.isFeatureEnabled("ae.intelligent-search.records-smart-search") && !Objects.equals(persistedRecordField.getIsIndexable(), recordField.getIsIndexable()) &&
                            recordField.getIsIndexable())) {
                return false;
            }


            // Only the presence of each marker attribute is compared. A field gaining or losing
            // the sort or last-modified marker is a change.
            if (!isSpecialAttributeCurrent(persistedRecordField, recordField, FieldAttribute.ROLLING_SYNC_SORT_FIELD,
                    SYNC_LATEST_DATA_CONFIGURATION_NOT_CURRENT_RECORD_FIELD, recordType)) {
                return false;
            }

            if (!isSpecialAttributeCurrent(persistedRecordField, recordField, FieldAttribute.INCREMENTAL_SYNC_LAST_MODIFIED_FIELD,
                    INCREMENTAL_SYNC_DATA_CONFIGURATION_NOT_CURRENT_RECORD_FIELD, recordType)) {
                return false;
            }
        }

        // All checks pass
        return true;
    }

    /**
     * Returns false, and logs, when the attribute is set on exactly one of the two fields.
     * loggingString must take the field UUID first and the record type UUID second.
     */
    private static boolean isSpecialAttributeCurrent(ReadOnlyRecordSourceField persistedRecordField, ReadOnlyRecordSourceField recordField, FieldAttribute fieldAttribute, RecordReplicaConfigurationComparatorLoggingString loggingString, SupportsReadOnlyReplicatedRecordType recordType) {
        if (!Objects.equals(persistedRecordField.hasAttribute(fieldAttribute), recordField.hasAttribute(fieldAttribute))) {
            LOG.nonSensitive().debug(loggingString, recordField.getUuid(), recordType.getUuid());
            return false;
        }
        return true;
    }

    /**
     * The method analyzes the record type and determines if the rolling sync sort field is valid or not. The
     * sort field is valid when it is present and is either the record ID field or of type date or timestamp.
     *
     * @param recordType The type of record whose rolling sync sort field is being checked.
     */
    boolean isRollingSyncSortFieldValid(SupportsReadOnlyReplicatedRecordType recordType) {
        // Only the first field carrying the sort attribute is checked. No such field means
        // invalid. A record ID field of any type passes, and a non-ID field passes only if it is a
        // date or timestamp.
        Optional<ReadOnlyRecordSourceField> sortField = recordType.getSourceConfiguration().getSourceFieldsReadOnly().stream()
                .filter(field -> field.hasAttribute(FieldAttribute.ROLLING_SYNC_SORT_FIELD)).findFirst();
        if (!sortField.isPresent()) {
            return false;
        }
        ReadOnlyRecordSourceField sortFieldValue = sortField.get();
        // the record ID field is always accepted as a sort field
        return sortFieldValue.getIsRecordId() ||
                Type.isOneOf(Type.getType(Type.getQualifiedName(sortFieldValue.getType())), Type.DATE, Type.TIMESTAMP);
    }

    /**
     * This method is called to determine if the configuration of a record type has changed since the last
     * replica build. When rolling sync is enabled, it also validates the rolling sync sort field.
     *
     * @param recordType the recordType that is being compared
     * @throws InsufficientPrivilegesException if the user does not have privilege on a get or read the record type
     *
     */
    public void validateReplicaConfigurationIsCurrent(
            SupportsReadOnlyReplicatedRecordType recordType,
            ReplicaLoadContext replicaLoadContext
    ) throws InsufficientPrivilegesException {
        // The sort field is checked first, so an invalid sort field is reported even when the data
        // model also changed.
        boolean isRollingSyncEnabled = replicaLoadContext.isRollingSyncEnabledForRecord(recordType);
        if (isRollingSyncEnabled && !isRollingSyncSortFieldValid(recordType)) {
            throw new InvalidRollingSyncSortFieldException();
        }
        // Also throws when the replica is disabled, the source is missing or the persisted record
        // type is not found, because the check returns false in each of those cases.
        if (!isReplicaConfigurationCurrent(recordType)) {
            throw new DataModelChangedException();
        }
    }

    /**
     * This checks the diffs between the previous record type that is passed in and the current record type. Whenever
     * the source or the record ID field name or type is changing in the source config then it means the replica
     * should use a fresh build.
     *
     * @param recordType the changed record type
     * @param previousRecordType the previous version of the record type
     * @return boolean if a replica needs to be rebuilt because something has changed in a way that the incremental
     *        sync can not handle.
     */
    @Override
    public boolean requiresFreshReplicaBuild(
            SupportsReadOnlyReplicatedRecordType recordType,
            SupportsReadOnlyReplicatedRecordType previousRecordType
    ) {
        // A record type that had no replica never needs a fresh build. Losing replication or
        // losing the source always does.
        if (!previousRecordType.getIsReplicaEnabled()) {
            return false;
        }
        if (!recordType.getIsReplicaEnabled()) {
            return true;
        }

        ReadOnlyRecordSource previousSource = previousRecordType.getSourceConfiguration();

        if (previousSource == null) {
            return false;
        }
        ReadOnlyRecordSource source = recordType.getSourceConfiguration();

        if (source == null) {
            return true;
        } else if (!areSourcesEqual(source, previousSource)) {
            return true;
        }

        // Both record types must have a record ID field with a non-null name and type here. They
        // are dereferenced directly.
        ReadOnlyRecordSourceField recordIdField = recordType.getRecordIdSourceField();
        ReadOnlyRecordSourceField previousRecordIdField = previousRecordType.getRecordIdSourceField();

        // Only the record ID field's source name and type decide this. Changes to other fields are
        // left to incremental sync.
        if (!previousRecordIdField.getSourceFieldName().equals(recordIdField.getSourceFieldName()) ||
                !previousRecordIdField.getType().equals(recordIdField.getType())) {
            return true;
        }

        return false;
    }

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so field UUIDs must be
     * unique within a record type.
     */
    private Map<String, ReadOnlyRecordSourceField> getRecordFieldsMappedByUuid(SupportsReadOnlyReplicatedRecordType recordType) {
        return recordType.getRecordFieldsReadOnly().stream()
                .filter(recordField -> !recordField.getIsQueryTimeCustomField())
                .collect(Collectors.toMap(ReadOnlyRecordSourceField::getUuid, recordField -> recordField));
    }

    /**
     * Compares the parsed source table URNs. If either parse throws IllegalArgumentException,
     * equal source UUIDs are enough.
     */
    private boolean areSourcesEqual(ReadOnlyRecordSource sourceOne, ReadOnlyRecordSource sourceTwo) {
        try {
            SourceTableUrn sourceTableUrnOne = sourceTableUrnParser.parse(sourceOne);
            SourceTableUrn sourceTableUrnTwo = sourceTableUrnParser.parse(sourceTwo);
            return sourceTableUrnOne.isSourceEqual(sourceTableUrnTwo);
        } catch (IllegalArgumentException e) {
            //If either source cannot be parsed correctly we can check to see if the source uuid's are the same and continue
            LOG.nonSensitive().debug(e, ERROR_PARSING_RECORD_SOURCES);
            return Objects.equals(sourceOne.getSourceUuid(), sourceTwo.getSourceUuid());
        }
    }

    /**
     * Returns null when the record type is not found. Callers treat that as not current.
     */
    private SupportsReadOnlyReplicatedRecordType getPersistedRecordTypeForRecordType(
            SupportsReadOnlyReplicatedRecordType recordType) throws InsufficientPrivilegesException {
        try {
            return replicatedRecordTypeLookup.getById_readOnly(recordType.getId());
        } catch (ObjectNotFoundException e) {
            return null;
        }
    }
}
