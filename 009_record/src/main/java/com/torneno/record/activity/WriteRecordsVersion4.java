/*
 * Adds optional event capture to the V3 record write path. When capture is on, each input record
 * map can get a generated event record nested under the base type's event relationship before the
 * write. validateRecordMapInputs runs the V3 checks and then the event configuration check.
 * prepareRecordMapInputs then generates events, pairs them with the inputs by index and merges
 * them in. Along the way it sets the event configuration state and the count of extra event fields
 * on the shared RecordWriteContext. The base record type comes from the constructor or, when that
 * is empty, from the first input map.
 */
package com.torneno.record.activity;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.AllowedLoggingString;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.service.mutate.RecordEventGenerator;
import com.torneno.record.service.mutate.RecordEventsValidator;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.service.mutate.RecordWriteInputTraversal;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * WriteRecordsVersion4 is an interface to {@link RecordWriteService} with the following differences from {@link WriteRecordsVersion3}:
 *
 *    <ul>
 *         <li> event records are generated for the given inputs if captureEvents is true. </li>
 *    </ul>
 *
 *    <p>
 *    Summary of version based behavior changes in V4:
 *     <ul>
 *         <li> event records are generated if captureEvents is true. </li>
 *     </ul>
 */
public class WriteRecordsVersion4 extends WriteRecordsVersion3 {

    /**
     * Used only to debug-log record types that could not be looked up while checking inputs for an
     * events configuration.
     */
    private static final LoggerProvider LOG = LoggerProvider.get(WriteRecordsVersion4.class);
    /**
     * Consulted only during validation, and only when captureEvents is true.
     */
    private final RecordEventsValidator recordEventsValidator;

    /**
     * Package-visible so the generateEventsForRecordMaps overrides in subclasses can call other
     * generator methods on it.
     */
    final RecordEventGenerator recordEventGenerator;
    /**
     * When false, inputs are never changed and no event validation runs, but the context can still
     * be marked as configured but not capturing.
     */
    private final boolean captureEvents;

    /**
     * Null or empty means the record type of the first input map is used instead.
     */
    private final String baseRecordTypeUuid;
    /**
     * Keyed by event field UUID; passed to the generator and also counted against the event type's
     * fields in captureEventConfigurationOnRecordWriteContext.
     */
    private final Map<String, Value<?>> eventAttributes;

    public WriteRecordsVersion4(RecordWriteService recordWriteService,
                                RecordWriteInputTraversal recordWriteInputTraversal,
                                RecordEventsValidator recordEventsValidator,
                                RecordEventGenerator recordEventGenerator,
                                String baseRecordTypeUuid,
                                Map<String, Value<?>> eventAttributes,
                                boolean captureEvents,
                                RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService, recordWriteInputTraversal, recordWriteMetricsLogger);
        this.recordEventsValidator = recordEventsValidator;
        this.recordEventGenerator = recordEventGenerator;
        this.baseRecordTypeUuid = baseRecordTypeUuid;
        this.eventAttributes = eventAttributes;
        this.captureEvents = captureEvents;
    }

    /**
     * The extra check runs only on a result the V3 checks already accepted, and a validation
     * failure is returned as an error result over the same maps rather than thrown.
     */
    @Override
    RecordMutationInputValidationResult validateRecordMapInputs(Value<?> recordsValue) {
        RecordMutationInputValidationResult result = super.validateRecordMapInputs(recordsValue);
        if (captureEvents && result.isValid()) {
            List<RecordMap> recordMaps = result.getRecordMaps();

            try {
                // Needs at least one map when no base record type UUID was configured, since the
                // UUID is then read from the first map.
                recordEventsValidator.validateRecordEventConfiguration(chooseBaseRecordTypeUuid(recordMaps), false);
            } catch (RecordMutationValidationException e) {
                return RecordMutationInputValidationResult.errorResult(recordMaps, e);
            }
        }
        return result;
    }

    @Override
    List<RecordMap> prepareRecordMapInputs(RecordWriteContext recordWriteContext,
                                           List<RecordMap> baseRecordMaps,
                                           ReplicatedRecordTypeLookup recordTypeLookup) {
        WRITES_LOG.logInputMaps(baseRecordMaps);
        try {
            // Checked before the captureEvents test, so the context reports configured event types
            // even when capture is off; the state is raised to CONFIGURED_CAPTURING below only
            // once events are actually generated.
            if (anyRecordTypesWithRelatedEventRecordType(baseRecordMaps, recordTypeLookup)) {
                recordWriteContext.setEventConfigState(RecordWriteContext.EventConfigState.CONFIGURED_NOT_CAPTURING);
            }
            if (!captureEvents) {
                return baseRecordMaps;
            }

            // A failed lookup here or below goes to the catch block, which turns it into a
            // validation exception.
            final SupportsReadOnlyReplicatedRecordType baseRecordTypeForEvents =
                    recordTypeLookup.getByUuid_readOnly(chooseBaseRecordTypeUuid(baseRecordMaps));
            List<RecordMap> eventRecordMaps = generateEventsForRecordMaps(baseRecordMaps,
                    baseRecordTypeForEvents,
                    eventAttributes);

            // No event for any input: the maps are returned as they are and the state set above is
            // kept.
            if (eventRecordMaps.isEmpty() || eventRecordMaps.stream().allMatch(Objects::isNull)) {
                return baseRecordMaps;
            }

            // From here on events exist, so the context records capture and the event field count
            // even if the relationship lookup below finds nothing.
            recordWriteContext.setEventConfigState(RecordWriteContext.EventConfigState.CONFIGURED_CAPTURING);
            ReadOnlyRecordEventsCfg recordEventsCfg = baseRecordTypeForEvents.getRecordEventsCfgReadOnly();
            SupportsReadOnlyReplicatedRecordType eventRecordType =
                    recordTypeLookup.getByUuid_readOnly(recordEventsCfg.getEventRecordTypeUuid());
            captureEventConfigurationOnRecordWriteContext(recordWriteContext, eventRecordType, recordEventsCfg);

            WRITES_LOG.logEventsGenerated(eventRecordMaps);
            // Inputs are returned unchanged when the base type has no relationship with the
            // configured event relationship UUID.
            return baseRecordTypeForEvents.getReadOnlyRecordRelationshipByUuid(recordEventsCfg.getEventRelationshipUuid())
                    .map(eventRelationship ->
                            addEventsToBaseRecordMaps(baseRecordMaps, eventRecordMaps, eventRelationship))
                    .orElse(baseRecordMaps);

        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            // Both lookup failures are reported with the same does-not-exist error code.
            throw new RecordMutationValidationException(e, ErrorCode.RECORD_MUTATION_RECORD_INPUT_DOES_NOT_EXIST);
        }
    }

    /**
     * Generates event record maps for the given base record maps and base record type, using a single value per
     * event field.
     */
    List<RecordMap> generateEventsForRecordMaps(
            List<RecordMap> baseRecordMaps,
            SupportsReadOnlyReplicatedRecordType baseRecordType,
            Map<String, Value<?>> eventAttributes) {
        // The result is paired with baseRecordMaps by index, so it needs an entry for each base
        // map, with null where a map gets no event.
        return recordEventGenerator.generateEventsForRecordMapsWithSingleFieldValue(
                baseRecordMaps,
                baseRecordType,
                eventAttributes);
    }

    /**
     * Takes a list of base record maps and event record maps and returns a list of base record maps with event record maps
     * under the expected event relationship. Base record maps without an event are returned unchanged.
     */
    private static List<RecordMap> addEventsToBaseRecordMaps(
            List<RecordMap> baseRecordMaps,
            List<RecordMap> eventRecordMaps,
            ReadOnlyRecordRelationship eventRelationship) {
        // Built in input order; each slot holds either the merged map or the original one.
        List<RecordMap> baseRecordMapsWithEvents = new ArrayList<>();

        // Example: base maps [b1, b2, b3] and events [e1, null, e3] give [b1 with e1, b2, b3 with
        // e3]; an event list shorter than the base list makes get(i) throw.
        for (int i = 0; i < baseRecordMaps.size(); i++) {
            RecordMap baseRecordMap = baseRecordMaps.get(i);
            RecordMap eventRecordMap = eventRecordMaps.get(i);
            if (eventRecordMap != null) {
                baseRecordMapsWithEvents.add(addEventToBaseRecordMap(baseRecordMap, eventRecordMap, eventRelationship));
            } else {
                baseRecordMapsWithEvents.add(baseRecordMap);
            }
        }

        return baseRecordMapsWithEvents;
    }

    /**
     * Returns the map produced by setting the event relationship to the base map's existing events
     * plus the new one, and marks that relationship in the change-tracking data when the base map
     * has such data that does not list it yet.
     */
    private static RecordMap addEventToBaseRecordMap(RecordMap baseRecordMap,
                                              RecordMap newEventRecordMap,
                                              ReadOnlyRecordRelationship eventRelationship) {
        // The relationship's target type is the event record type, used below to build the list
        // type.
        final String eventRecordTypeUuid = eventRelationship.getTargetRecordTypeUuid();
        final String eventRelationshipUuid = eventRelationship.getUuid();

        List<RecordMap> eventRecords = new ArrayList<>();

        // collect existing events...
        final Value existingRecordEventsValue = baseRecordMap.get(eventRelationshipUuid);
        // Existing events are kept ahead of the new one, and the stored value must hold a
        // RecordMap array for the casts to succeed. Example: two existing events give a list of
        // three with the new event last.
        if (existingRecordEventsValue != null) {
            Object[] existingEvents = (Object[]) existingRecordEventsValue.getValue();
            eventRecords.addAll(Arrays.asList((RecordMap[]) existingEvents));
        }

        // add the new event to the list...
        eventRecords.add(newEventRecordMap);

        // add events list under the event relationship...
        final Type eventListProxyType = RecordProxyDatatypeUtils.getProxyType(eventRecordTypeUuid).listOf();
        // The value set is a list of the event type's proxy type; the returned map, not
        // baseRecordMap, carries the events.
        RecordMap baseRecordMapWithEvent = (RecordMap) baseRecordMap.set(
                eventRelationshipUuid,
                eventListProxyType.valueOf(eventRecords.toArray())
        );


        // Change tracking is touched only when the base map already has a changed-fields map that
        // lacks this relationship, so an entry is never added twice; the identifier values are
        // read from the original base map.
        if (HiddenAttributes.getChangedFieldsMap(baseRecordMap) != null &&
                !HiddenAttributes.getChangedFieldsMap(baseRecordMap).containsKey(eventRelationshipUuid)) {

            Value changeTrackingValue = HiddenAttributes.getRelatedRecordIdentifierValues(eventRelationshipUuid,
                    baseRecordMap);
            baseRecordMapWithEvent = HiddenAttributes.addChangedFields(baseRecordMapWithEvent,
                    new String[]{eventRelationshipUuid},
                    new Value[]{changeTrackingValue});
        }

        return baseRecordMapWithEvent;
    }

    /**
     * Counts the event attributes that name a real field of the event record type but none of the
     * standard event fields, and stores that count on the context.
     */
    private void captureEventConfigurationOnRecordWriteContext(RecordWriteContext recordWriteContext,
                                                          SupportsReadOnlyReplicatedRecordType eventRecordType,
                                                          ReadOnlyRecordEventsCfg recordEventsCfg) {
        // The Optional is unwrapped without a check, so the event type must have the configured
        // event type relationship or this throws NoSuchElementException.
        ReadOnlyRecordRelationship eventTypeRelationship = eventRecordType.getReadOnlyRecordRelationshipByUuid(recordEventsCfg.getEventTypeRelationshipUuid()).get();

        List<String> validEventFieldUuids = eventRecordType.getRecordFieldsReadOnly().stream()
                .map(ReadOnlyRecordSourceField::getUuid)
                .collect(Collectors.toList());

        // The standard fields are user, timestamp and the source field of the event type
        // relationship.
        Set<String> standardEventFieldUuids = new HashSet<>(Arrays.asList(
                recordEventsCfg.getEventUserFieldUuid(),
                recordEventsCfg.getEventTimestampFieldUuid(),
                eventTypeRelationship.getSourceRecordTypeFieldUuid()
        ));
        String automationIdentifierFieldUuid = recordEventsCfg.getEventAutomationIdentifierFieldUuid();
        // The automation identifier field is optional and is excluded only when one is configured.
        if (!Strings.isNullOrEmpty(automationIdentifierFieldUuid)) {
            standardEventFieldUuids.add(automationIdentifierFieldUuid);
        }

        // Example: attributes keyed by the user field, one other event field and a UUID that is
        // not a field of the event type give a count of 1.
        long additionalEventFieldsCount = eventAttributes.keySet().stream()
                .filter((uuid -> validEventFieldUuids.contains(uuid) && !standardEventFieldUuids.contains(uuid)))
                .count();
        recordWriteContext.setAdditionalEventFieldsCount(additionalEventFieldsCount);
    }

    /**
     * Example: with baseRecordTypeUuid empty and input maps of types A then B, A is chosen; a
     * configured UUID always wins over the inputs.
     */
    private String chooseBaseRecordTypeUuid(List<RecordMap> inputRecordMaps) {
        return Strings.isNullOrEmpty(baseRecordTypeUuid) ?
                inputRecordMaps.get(0).getRecordTypeUuid() :
                baseRecordTypeUuid;
    }

    /**
     * distinct() looks each record type up once, and anyMatch stops at the first type with an
     * events configuration; a type that cannot be found or read counts as not configured and is
     * only logged at debug level.
     */
    private boolean anyRecordTypesWithRelatedEventRecordType(List<RecordMap> recordMaps,
                                         ReplicatedRecordTypeLookup recordTypeLookup) {
        return recordMaps.stream()
                .map(RecordMap::getRecordTypeUuid)
                .distinct()
                .anyMatch(recordTypeUuid -> {
                    try {
                        SupportsReadOnlyReplicatedRecordType recordType =
                                recordTypeLookup.getByUuid_readOnly(recordTypeUuid);
                        return recordType.getRecordEventsCfgReadOnly() != null;
                    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
                        LOG.nonSensitive().debug(e, LoggingString.RECORD_TYPE_NOT_FOUND, recordTypeUuid);
                        return false;
                    }
                });
    }

    /**
     * Log message templates, where the record type UUID passed at the call site fills the %s
     * placeholder.
     */
    private enum LoggingString implements AllowedLoggingString {
        RECORD_TYPE_NOT_FOUND("Record type not found for UUID: %s");

        private final String logMessage;

        LoggingString(String logMessage) {
            this.logMessage = logMessage;
        }

        @Override
        public String getNonSensitiveLogMessage() {
            return logMessage;
        }
    }

}
