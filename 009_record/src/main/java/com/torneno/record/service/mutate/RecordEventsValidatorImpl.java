/*
 * Checks that a record type is configured to emit events before a mutation writes them, throwing
 * RecordMutationValidationException with a specific error code on the first failed check. The
 * batch entry point caps the row count and then validates the configuration of the first input's
 * record type. The configuration check resolves the base type and requires an events config. It
 * then verifies the event relationship: one-to-many, to a synced RDBMS-backed type on the same
 * source system, joined on a record-id field. Next it verifies the event-type relationship
 * (many-to-one to a synced type) and the required fields on the event type. The design-time flag
 * skips sync-validity checks, adds the automation-field check and tolerates missing privileges in
 * the event-type stage.
 */
package com.torneno.record.service.mutate;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;

public class RecordEventsValidatorImpl implements RecordEventsValidator {
    private final ReplicatedRecordTypeLookup recordTypeLookup;
    private final SyncedDataValidityHelper syncedDataValidityHelper;
    private final SyncConfig syncConfig;
    private final SourceTableUrnParser sourceTableUrnParser;
    private final FeatureToggleClient featureToggleClient;

    public RecordEventsValidatorImpl(
            ReplicatedRecordTypeLookup recordTypeLookup, 
            SyncedDataValidityHelper syncedDataValidityHelper, 
            SyncConfig syncConfig, 
            SourceTableUrnParser sourceTableUrnParser,
            FeatureToggleClient featureToggleClient
    ) {
        this.recordTypeLookup = recordTypeLookup;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
        this.syncConfig = syncConfig;
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.featureToggleClient = featureToggleClient;
    }


    /**
     * The list must be non-empty, since get(0) is read below; only the first map's record type is
     * validated, other maps are not checked here.
     */
    public void validateInputsAndRecordEventConfiguration(List<RecordMap> baseRecordMaps) {
        // Example: 300 inputs count as 600 rows, so with a limit of 500 the call fails and reports
        // 600.
        int totalRecordMapCount = baseRecordMaps.size() * 2; // each record map input will also create an event
        int numRowsUpdateLimit = syncConfig.getMaxNumRowUpdatesWithBatching();
        if (totalRecordMapCount > numRowsUpdateLimit) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INPUT_TOO_MANY_ROWS, totalRecordMapCount);
        }

        String baseRecordTypeUuid = baseRecordMaps.get(0)
            .getRecordTypeUuid();
        validateRecordEventConfiguration(baseRecordTypeUuid, false);
    }

    @Override
    public ReadOnlyRecordEventsCfg validateRecordEventConfiguration(String baseRecordTypeUuid, boolean isDesignTimeValidation) {
        SupportsReadOnlyReplicatedRecordType baseRecordType;
        try {
            // Missing privileges on the base type are reported as a nonexistent input even at
            // design time; not-found is converted inside getRecordTypeByUuid.
            baseRecordType = getRecordTypeByUuid(baseRecordTypeUuid);
        } catch (InsufficientPrivilegesException e) {
            throw new RecordMutationValidationException(
                e, 
                ErrorCode.RECORD_MUTATION_RECORD_INPUT_DOES_NOT_EXIST
            );
        }
        
        ReadOnlyRecordEventsCfg eventsCfg = baseRecordType.getRecordEventsCfgReadOnly();
        if (eventsCfg == null) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_EVENTS_NOT_CONFIGURED);
        }
        // This runs outside the try below, so its failures are raised even at design time.
        validateEventRelationship(eventsCfg, baseRecordType, isDesignTimeValidation);

        try {
            // The event record type is looked up by the config's own event record type uuid, not
            // by the relationship target checked above.
            SupportsReadOnlyReplicatedRecordType eventRecordType = getRecordTypeByUuid(eventsCfg.getEventRecordTypeUuid());
            ReadOnlyRecordRelationship eventTypeRelationship = eventRecordType
                .getReadOnlyRecordRelationshipByUuid(eventsCfg.getEventTypeRelationshipUuid())
                .orElse(null);
            validateEventTypeRelationship(eventTypeRelationship, isDesignTimeValidation);
            validateEventFields(eventsCfg, eventRecordType, eventTypeRelationship, isDesignTimeValidation);
        } catch (InsufficientPrivilegesException e) {
            /* At design time, missing privileges skip the remaining validations instead of failing. */
            if (!isDesignTimeValidation) {
                throw new RecordMutationValidationException(e, ErrorCode.RECORD_MUTATION_RECORD_INPUT_DOES_NOT_EXIST);
            }
        }

        return eventsCfg;
    }

    /**
     * Not-found becomes a validation error, while missing privileges propagate so each caller can
     * choose how to treat them.
     */
    private SupportsReadOnlyReplicatedRecordType getRecordTypeByUuid(String baseRecordTypeUuid) throws InsufficientPrivilegesException {
        try {
            return recordTypeLookup.getByUuid_readOnly(baseRecordTypeUuid);
        } catch (ObjectNotFoundException e) {
            throw new RecordMutationValidationException(e, ErrorCode.RECORD_MUTATION_RECORD_INPUT_DOES_NOT_EXIST);
        }
    }

    private void validateEventRelationship(
            ReadOnlyRecordEventsCfg eventsCfg, 
            SupportsReadOnlyReplicatedRecordType recordType, 
            boolean isDesignTimeValidation
    ) {
        ReadOnlyRecordRelationship eventRelationship = recordType
                .getReadOnlyRecordRelationshipByUuid(eventsCfg.getEventRelationshipUuid()).orElse(null);
        // An absent relationship and a wrong cardinality share one error code.
        if (eventRelationship == null || eventRelationship.getRelationshipType() != RelationshipType.ONE_TO_MANY) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_RECORD_RELATIONSHIP);
        }

        String eventRecordTypeUuid = eventRelationship.getTargetRecordTypeUuid();
        SupportsReadOnlyReplicatedRecordType eventRecordType;
        try {
            eventRecordType = recordTypeLookup.getByUuid_readOnly(eventRecordTypeUuid);
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_RECORD_TYPE);
        }
        ReadOnlyRecordSource eventRecordSource = eventRecordType.getSourceConfiguration();
        // Events must be written to a synced table in a relational database; either condition
        // failing raises the same error.
        if (!eventRecordType.getIsReplicaEnabled() || !RecordSourceType.RDBMS_TABLE.equals(eventRecordSource.getSourceType())) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_EVENT_RECORD_TYPE_NOT_SYNCED_OR_RDBMS_BACKED);
        }

        validateEventRelationshipFields(recordType, eventRecordType, eventRelationship);

        // Sync validity is only required for a runtime mutation, not when saving the
        // configuration.
        if (!isDesignTimeValidation) {
            if (!syncedDataValidityHelper.isValid(eventRecordTypeUuid)) {
                throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_EVENT_RECORD_TYPE_INVALID_SYNC);
            }
        }

        // Both types' sources are parsed to a source system key; event and base records must come
        // from the same source system.
        String eventSourceKey = sourceTableUrnParser.parse(eventRecordSource).getSourceSystemKey();
        String baseSourceKey = sourceTableUrnParser.parse(recordType.getSourceConfiguration()).getSourceSystemKey();
        if (!eventSourceKey.equals(baseSourceKey)) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_EVENT_RECORD_AND_BASE_RECORD_DIFFERENT_SOURCES);
        }
    }

    private static void validateEventRelationshipFields(
            SupportsReadOnlyReplicatedRecordType baseRecordType, 
            SupportsReadOnlyReplicatedRecordType eventRecordType, 
            ReadOnlyRecordRelationship eventRelationship
    ) {
        // The join fields must exist on both sides before the record-id check reads the base field
        // with get().
        if (!baseRecordType.getReadOnlyRecordFieldByUuid(eventRelationship.getSourceRecordTypeFieldUuid()).isPresent()
            || !eventRecordType.getReadOnlyRecordFieldByUuid(eventRelationship.getTargetRecordTypeFieldUuid()).isPresent()) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_RECORD_RELATIONSHIP_JOIN_FIELD);
        }
        // Requiring the join source field to be the record id matches the generator, which writes
        // the input's record id into the relationship's target field.
        if (!baseRecordType.getReadOnlyRecordFieldByUuid(eventRelationship.getSourceRecordTypeFieldUuid()).get().getIsRecordId()) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_RECORD_RELATIONSHIP_SOURCE_FIELD_NOT_ID);
        }
    }

    private void validateEventTypeRelationship(ReadOnlyRecordRelationship eventTypeRelationship, boolean isDesignTimeValidation) throws InsufficientPrivilegesException {
        // A null relationship means the configured event-type relationship uuid was not found on
        // the event record type.
        if (eventTypeRelationship == null || eventTypeRelationship.getRelationshipType() != RelationshipType.MANY_TO_ONE) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_TYPE_RECORD_RELATIONSHIP);
        }

        String eventTypeRecordTypeUuid = eventTypeRelationship.getTargetRecordTypeUuid();
        SupportsReadOnlyReplicatedRecordType eventTypeRecordType;
        try {
            // Missing privileges are not caught here; they propagate to the caller's catch, which
            // only tolerates them at design time.
            eventTypeRecordType = recordTypeLookup.getByUuid_readOnly(eventTypeRecordTypeUuid);
        } catch (ObjectNotFoundException e) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_TYPE_RECORD_TYPE);
        }
        // Unlike the event type, the event type's target only needs to be synced, with no source
        // type requirement.
        if (!eventTypeRecordType.getIsReplicaEnabled()) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_EVENT_TYPE_RECORD_TYPE_NOT_SYNCED);
        }

        if (!isDesignTimeValidation) {
            if (!syncedDataValidityHelper.isValid(eventTypeRecordTypeUuid)) {
                throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_EVENT_TYPE_RECORD_TYPE_INVALID_SYNC);
            }
        }
    }

    private void validateEventFields(
            ReadOnlyRecordEventsCfg eventsCfg, 
            SupportsReadOnlyReplicatedRecordType eventRecordType,
            ReadOnlyRecordRelationship eventTypeRelationship, 
            boolean isDesignTimeValidation
    ) {
        // Timestamp and user fields are required in both modes.
        if (!eventRecordType.getReadOnlyRecordFieldByUuid(eventsCfg.getEventTimestampFieldUuid()).isPresent()) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_RECORD_TIMESTAMP_FIELD_MISSING);
        }
        if (!eventRecordType.getReadOnlyRecordFieldByUuid(eventsCfg.getEventUserFieldUuid()).isPresent()) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_RECORD_USER_FIELD_MISSING);
        }
        // The automation field is optional: it is checked only at design time and only when a uuid
        // is configured.
        if (isDesignTimeValidation && !Strings.isNullOrEmpty(eventsCfg.getEventAutomationIdentifierFieldUuid())
                && !eventRecordType.getReadOnlyRecordFieldByUuid(eventsCfg.getEventAutomationIdentifierFieldUuid()).isPresent()) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_RECORD_AUTOMATION_TYPE_FIELD_MISSING);
        }
        // The event-type relationship's source field must exist on the event record type, as that
        // field carries the event type link.
        if (!eventRecordType.getReadOnlyRecordFieldByUuid(eventTypeRelationship.getSourceRecordTypeFieldUuid()).isPresent()) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_UPDATE_INVALID_EVENT_RECORD_ACTIVITY_ID_FIELD_MISSING);
        }
    }
}
