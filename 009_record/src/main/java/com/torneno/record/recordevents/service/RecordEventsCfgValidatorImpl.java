/*
 * Checks that a base record type's events configuration points at usable record types,
 * relationships and fields, and reports the first problem found as a ValidationCode. validate
 * drives validateWithException, which resolves the event and event type record types through the
 * caller's resolver. It then checks the base-to-event relationship, the event timestamp, user and
 * optional automation identifier fields, the event-to-event-type relationship and the event type
 * value field, in that order. Each helper throws EventValidationException with a code taken from
 * one of three private enums, so one helper serves several roles. validate turns that exception
 * into an Optional, which is empty when every check passes or no configuration exists.
 */
package com.torneno.record.recordevents.service;

import com.torneno.core.expr.portable.Type;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.recordevents.RecordEventsCfgValidator;
import com.torneno.security.auth.SpringSecurityContext;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RecordEventsCfgValidatorImpl implements RecordEventsCfgValidator {
  private static final Logger LOG = Logger.getLogger(RecordEventsCfgValidatorImpl.class);

  /**
   * Answers whether a record type's synced data is currently valid; queried by record type UUID in
   * getAndValidateRecordType.
   */
  private final SyncedDataValidityHelper syncedDataValidityHelper;
  /**
   * Parses a source configuration to get its source system key, so two record types can be
   * compared for a shared source system.
   */
  private final SourceTableUrnParser sourceTableUrnParser;
  /**
   * Used only by validateWithAdminPrivileges to run validate in admin mode.
   */
  private final SpringSecurityContext springSecurityContext;
  private final FeatureToggleClient featureToggleClient;

  public RecordEventsCfgValidatorImpl(SyncedDataValidityHelper syncedDataValidityHelper,
      SourceTableUrnParser sourceTableUrnParser,
      SpringSecurityContext springSecurityContext,
      FeatureToggleClient featureToggleClient) {
    this.syncedDataValidityHelper = syncedDataValidityHelper;
    this.sourceTableUrnParser = sourceTableUrnParser;
    this.springSecurityContext = springSecurityContext;
    this.featureToggleClient = featureToggleClient;
  }

  /**
   * Returns the code of the first failing check, or empty when all checks pass or there is nothing
   * to validate. Failures never escape as exceptions.
   */
  @Override
  public Optional<ValidationCode> validate(SupportsReadOnlyReplicatedRecordType baseRecordWithEventCfg,
      RecordTypeResolverFunction resolverFn) {
    try {
      validateWithException(baseRecordWithEventCfg, resolverFn);
    } catch (EventValidationException e) {
      // Failures are logged only at debug level, with the base record UUID and the exception, so a
      // rejected configuration leaves no trace at higher levels.
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Error while validating record event configuration for record with uuid ["
                + baseRecordWithEventCfg.getUuid()
                + "]", e);
      }
      return Optional.of(e.code);
    }
    return Optional.empty();
  }

  /**
   * Runs validate through springSecurityContext.runAsAdmin and returns its result unchanged, so
   * the codes match those of validate.
   */
  @Override
  public Optional<ValidationCode> validateWithAdminPrivileges(
      SupportsReadOnlyReplicatedRecordType baseRecordWithEventCfg,
      RecordTypeResolverFunction resolverFn) {
    return springSecurityContext.runAsAdmin(() -> validate(baseRecordWithEventCfg, resolverFn));
  }

  private void validateWithException(SupportsReadOnlyReplicatedRecordType baseRecordWithEventCfg,
      RecordTypeResolverFunction resolverFn)
      throws EventValidationException {
    // A missing base record type or a missing events configuration counts as valid, so validate
    // returns an empty Optional.
    if (null == baseRecordWithEventCfg || null == baseRecordWithEventCfg.getRecordEventsCfgReadOnly()) {
      return;
    }

    ReadOnlyRecordEventsCfg eventsCfg = baseRecordWithEventCfg.getRecordEventsCfgReadOnly();
    // Both record types are resolved before any relationship check, because those checks need the
    // target type's UUID and source configuration. This order also decides which code is reported.
    // For example, if the event record type cannot be resolved and the timestamp field is also
    // wrong, only EVENT_RECORD_TYPE_NOT_FOUND is returned.
    SupportsReadOnlyReplicatedRecordType eventRecordType = getAndValidateRecordType(eventsCfg.getEventRecordTypeUuid(),
        resolverFn,
        RecordTypeValidationCodes.EVENT_RECORD_TYPE);
    SupportsReadOnlyReplicatedRecordType eventTypeRecordType = getAndValidateRecordType(
        eventsCfg.getEventTypeRecordTypeUuid(), resolverFn,
        RecordTypeValidationCodes.EVENT_TYPE_RECORD_TYPE);

    // Validate Base->Event relationship
    validateRelationship(baseRecordWithEventCfg, eventRecordType, eventsCfg.getEventRelationshipUuid(),
        RelationshipType.ONE_TO_MANY,
        RelationshipValidationCodes.EVENT_RELATIONSHIP);

    // Validate Event timestamp and user field
    validateField(eventRecordType, eventsCfg.getEventTimestampFieldUuid(), Type.TIMESTAMP,
        FieldValidationCodes.TIMESTAMP_FIELD);
    validateField(eventRecordType, eventsCfg.getEventUserFieldUuid(), Type.USERNAME, FieldValidationCodes.USER_FIELD);
    // Runs between the user field check and the event type relationship check, so an automation
    // field problem hides any later relationship or type value error.
    validateOptionalAutomationIdentifierField(eventsCfg, eventRecordType);

    // Validate Event->EventType relationship
    validateRelationship(eventRecordType, eventTypeRecordType, eventsCfg.getEventTypeRelationshipUuid(),
        RelationshipType.MANY_TO_ONE,
        RelationshipValidationCodes.EVENT_TYPE_RELATIONSHIP);

    // Validate EventType type value field
    validateField(eventTypeRecordType, eventsCfg.getEventTypeValueFieldUuid(), Type.STRING,
        FieldValidationCodes.TYPE_VALUE_FIELD);
  }

  private void validateOptionalAutomationIdentifierField(ReadOnlyRecordEventsCfg eventsCfg,
      SupportsReadOnlyReplicatedRecordType eventRecordType) throws EventValidationException {
    String automationIdentifierFieldUuid = eventsCfg.getEventAutomationIdentifierFieldUuid();
    // StringUtils.isNotBlank treats null, empty and whitespace-only UUIDs as absent, so those skip
    // the check; any other value must name an INTEGER field on the event record type.
    if (StringUtils.isNotBlank(automationIdentifierFieldUuid)) {
      validateField(eventRecordType, automationIdentifierFieldUuid, Type.INTEGER,
          FieldValidationCodes.AUTOMATION_IDENTIFIER_FIELD);
    }
  }

  /**
   * Applies four checks in a fixed order: resolvable, replica enabled, RDBMS_TABLE source, valid
   * synced data. The first check that fails supplies the code from the given role, and a record
   * type that passes all four is returned for later checks.
   */
  private SupportsReadOnlyReplicatedRecordType getAndValidateRecordType(String recordTypeUuid,
      RecordTypeResolverFunction resolverFn, RecordTypeValidationCodes codes) throws EventValidationException {
    SupportsReadOnlyReplicatedRecordType recordType;
    try {
      // Any exception from the resolver, including runtime ones, becomes the role's not-found
      // code; the original cause is dropped.
      recordType = resolverFn.resolve(recordTypeUuid);
    }
    catch (Exception e) {
      throw new EventValidationException(codes.notFoundCode);
    }

    if (!recordType.getIsReplicaEnabled()) {
      throw new EventValidationException(codes.notReplicatedCode);
    }

    ReadOnlyRecordSource sourceConfiguration = recordType.getSourceConfiguration();
    // A record type with no source configuration fails the same way as one with a non-table
    // source.
    if (null == sourceConfiguration || !RecordSourceType.RDBMS_TABLE.equals(sourceConfiguration.getSourceType())) {
      throw new EventValidationException(codes.invalidSourceTypeCode);
    }

    if (!syncedDataValidityHelper.isValid(recordTypeUuid)) {
      throw new EventValidationException(codes.invalidSyncCode);
    }
    return recordType;
  }

  /**
   * The relationship is looked up on the source record type, never the target. Base to Event must
   * be ONE_TO_MANY and is found on the base type; Event to EventType must be MANY_TO_ONE and is
   * found on the event type. Type, target UUID and source system are then checked in that order.
   */
  private void validateRelationship(SupportsReadOnlyReplicatedRecordType sourceRecordType,
      SupportsReadOnlyReplicatedRecordType targetRecordType, String relationshipUuid, RelationshipType expectedType,
      RelationshipValidationCodes codes) throws EventValidationException {
    ReadOnlyRecordRelationship relationship = sourceRecordType.getReadOnlyRecordRelationshipByUuid(relationshipUuid)
        .orElseThrow(() -> new EventValidationException(codes.notFoundCode));

    if (!expectedType.equals(relationship.getRelationshipType())) {
      throw new EventValidationException(codes.invalidTypeCode);
    }

    // Compares the relationship's target UUID against the record type resolved from the
    // configuration, so a relationship pointing anywhere else fails even if the type matches.
    if (!targetRecordType.getUuid().equals(relationship.getTargetRecordTypeUuid())) {
      throw new EventValidationException(codes.invalidTargetRecordTypeCode);
    }

    // Source and target record types need to come from the same source system
    ReadOnlyRecordSource sourceRecordSource = sourceRecordType.getSourceConfiguration();
    ReadOnlyRecordSource targetRecordSource = targetRecordType.getSourceConfiguration();
    // A missing source configuration on either side is reported as mismatching sources, and the
    // URN parser is never reached for it.
    if (null == sourceRecordSource || null == targetRecordSource || !getSystemSourceKey(sourceRecordSource)
        .equals(getSystemSourceKey(targetRecordSource))) {
      throw new EventValidationException(codes.mismatchingSourcesCode);
    }
  }

  /**
   * Keys are compared with equals, so two configurations match only when the parser yields
   * identical source system key strings.
   */
  private String getSystemSourceKey(ReadOnlyRecordSource sourceConfiguration) {
    return sourceTableUrnParser.parse(sourceConfiguration).getSourceSystemKey();
  }

  /**
   * Types are compared as strings: the expected Type's qualified name string must equal the
   * field's stored type exactly, so a field whose type has a different name fails even if it holds
   * similar data.
   */
  private void validateField(SupportsReadOnlyReplicatedRecordType recordType, String fieldUuid,
      Type<?> expectedType, FieldValidationCodes codes) throws EventValidationException {
    ReadOnlyRecordSourceField field = recordType.getReadOnlyRecordFieldByUuid(fieldUuid)
        .orElseThrow(() -> new EventValidationException(codes.notFoundCode));
    if (!expectedType.getQNameAsString().equals(field.getType())) {
      throw new EventValidationException(codes.invalidTypeCode);
    }
  }

  /**
   * Gives each record type role its four codes, one for each check in getAndValidateRecordType, in
   * the same order as those checks.
   */
  private enum RecordTypeValidationCodes {
    EVENT_RECORD_TYPE(ValidationCode.EVENT_RECORD_TYPE_NOT_FOUND, ValidationCode.EVENT_RECORD_TYPE_NOT_REPLICATED,
        ValidationCode.EVENT_RECORD_TYPE_INVALID_SOURCE_TYPE, ValidationCode.EVENT_RECORD_TYPE_INVALID_SYNC),
    EVENT_TYPE_RECORD_TYPE(ValidationCode.EVENT_TYPE_RECORD_TYPE_NOT_FOUND,
        ValidationCode.EVENT_TYPE_RECORD_TYPE_NOT_REPLICATED, ValidationCode.EVENT_TYPE_RECORD_TYPE_INVALID_SOURCE_TYPE,
        ValidationCode.EVENT_TYPE_RECORD_TYPE_INVALID_SYNC);

    private final ValidationCode notFoundCode;
    private final ValidationCode notReplicatedCode;
    private final ValidationCode invalidSourceTypeCode;
    private final ValidationCode invalidSyncCode;

    RecordTypeValidationCodes(ValidationCode notFoundCode,
        ValidationCode notReplicatedCode, ValidationCode invalidSourceTypeCode,
        ValidationCode invalidSyncCode) {
      this.notFoundCode = notFoundCode;
      this.notReplicatedCode = notReplicatedCode;
      this.invalidSourceTypeCode = invalidSourceTypeCode;
      this.invalidSyncCode = invalidSyncCode;
    }
  }

  /**
   * Gives each relationship role its four codes: not found, wrong relationship type, wrong target
   * record type and mismatching source systems.
   */
  private enum RelationshipValidationCodes {
    EVENT_RELATIONSHIP(ValidationCode.EVENT_RELATIONSHIP_NOT_FOUND, ValidationCode.EVENT_RELATIONSHIP_INVALID_TYPE,
        ValidationCode.EVENT_RELATIONSHIP_INVALID_TARGET_RECORD_TYPE,
        ValidationCode.EVENT_RELATIONSHIP_MISMATCHING_SOURCES),
    EVENT_TYPE_RELATIONSHIP(ValidationCode.EVENT_TYPE_RELATIONSHIP_NOT_FOUND,
        ValidationCode.EVENT_TYPE_RELATIONSHIP_INVALID_TYPE,
        ValidationCode.EVENT_TYPE_RELATIONSHIP_INVALID_TARGET_RECORD_TYPE,
        ValidationCode.EVENT_TYPE_RELATIONSHIP_MISMATCHING_SOURCES);

    private final ValidationCode notFoundCode;
    private final ValidationCode invalidTypeCode;
    private final ValidationCode invalidTargetRecordTypeCode;
    private final ValidationCode mismatchingSourcesCode;

    RelationshipValidationCodes(ValidationCode notFoundCode, ValidationCode invalidTypeCode,
        ValidationCode invalidTargetRecordTypeCode,
        ValidationCode mismatchingSourcesCode) {
      this.notFoundCode = notFoundCode;
      this.invalidTypeCode = invalidTypeCode;
      this.invalidTargetRecordTypeCode = invalidTargetRecordTypeCode;
      this.mismatchingSourcesCode = mismatchingSourcesCode;
    }
  }

  /**
   * Gives each field role a not-found code and a wrong-type code, so validateField can report
   * which field of the configuration failed.
   */
  private enum FieldValidationCodes {
    TIMESTAMP_FIELD(ValidationCode.TIMESTAMP_FIELD_NOT_FOUND, ValidationCode.TIMESTAMP_FIELD_INVALID_TYPE),
    USER_FIELD(ValidationCode.USER_FIELD_NOT_FOUND, ValidationCode.USER_FIELD_INVALID_TYPE),
    TYPE_VALUE_FIELD(ValidationCode.TYPE_VALUE_FIELD_NOT_FOUND, ValidationCode.TYPE_VALUE_FIELD_INVALID_TYPE),
    AUTOMATION_IDENTIFIER_FIELD(ValidationCode.AUTOMATION_IDENTIFIER_FIELD_NOT_FOUND,
        ValidationCode.AUTOMATION_IDENTIFIER_FIELD_INVALID_TYPE);

    private final ValidationCode notFoundCode;
    private final ValidationCode invalidTypeCode;

    FieldValidationCodes(ValidationCode notFoundCode, ValidationCode invalidTypeCode) {
      this.notFoundCode = notFoundCode;
      this.invalidTypeCode = invalidTypeCode;
    }
  }

  /**
   * A checked exception used only inside this class to carry a ValidationCode out of nested
   * checks; validate catches it and unwraps the code.
   */
  private static final class EventValidationException extends Exception {
    private final ValidationCode code;

    private EventValidationException(ValidationCode code) {
      this.code = code;
    }
  }
}
