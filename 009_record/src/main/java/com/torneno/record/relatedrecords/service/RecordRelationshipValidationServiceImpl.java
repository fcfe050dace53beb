/*
 * Decides whether a record relationship between a source and a target record type definition is
 * valid, and returns false with a debug-level log message at the first failed check instead of
 * throwing. The UUID overload resolves the target definition and then delegates to the
 * definition-based overload. The checks run in a fixed order: both fields exist, neither field is
 * extra-long text when the feature toggle is on, the field types match (with one exception for
 * documents), field uniqueness fits the cardinality, and the relationship name is well-formed and
 * unique.
 */
package com.torneno.record.relatedrecords.service;

import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.KnownRecordType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RecordRelationshipValidationServiceImpl implements RecordRelationshipValidationService {
    private static final Logger LOG = Logger.getLogger(RecordRelationshipValidationServiceImpl.class);
    /**
     * Each of these four templates takes the relationship type's display text as its single %s
     * argument.
     */
    public static final String SOURCE_FIELD_MUST_BE_UNIQUE = "Invalid Relationship: %s relationship types require a unique source field";
    public static final String SOURCE_FIELD_MUST_NOT_BE_UNIQUE = "Invalid Relationship: %s relationship types require a non-unique source field";
    public static final String TARGET_FIELD_MUST_BE_UNIQUE = "Invalid Relationship: %s relationship types require a unique target field";
    public static final String TARGET_FIELD_MUST_NOT_BE_UNIQUE = "Invalid Relationship: %s relationship types require a non-unique target field";
    /**
     * Qualified type names are compared against field type strings; a document-typed source may
     * pair with an integer-typed target, but only when the relationship targets the system
     * documents record type.
     */
    public static final String TYPE_DOCUMENT = "{http://www.appian.com/ae/types/2009}CollaborationDocument";
    public static final String TYPE_INTEGER = "{http://www.appian.com/ae/types/2009}Integer";

    private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
    private final FeatureToggleClient featureToggleClient;

    public RecordRelationshipValidationServiceImpl(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
                                                   FeatureToggleClient featureToggleClient) {
        this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
        this.featureToggleClient = featureToggleClient;
    }

    public boolean isValidRelationship(SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition,
                                       String targetRecordTypeUuid,
                                       ReadOnlyRecordRelationship recordRelationship)
            throws InsufficientPrivilegesException, ObjectNotFoundException {
        // For a self-relationship the source definition is reused and no lookup is made; otherwise
        // the lookup may raise the declared privilege or not-found exceptions, which this overload
        // passes on to its caller.
        SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition = targetRecordTypeUuid.equals(sourceRecordTypeDefinition.getUuid())
                ? sourceRecordTypeDefinition
                : replicatedRecordTypeLookup.getByUuid_readOnly(targetRecordTypeUuid);
        return isValidRelationship(sourceRecordTypeDefinition, targetRecordTypeDefinition, recordRelationship);
    }

    public boolean isValidRelationship(SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition,
                                       SupportsReadOnlyReplicatedRecordType targetRecordTypeDefinition,
                                       ReadOnlyRecordRelationship recordRelationship) {
        // make sure both fields exist
        String sourceFieldUuid = recordRelationship.getSourceRecordTypeFieldUuid();
        String targetFieldUuid = recordRelationship.getTargetRecordTypeFieldUuid();
        Optional<ReadOnlyRecordSourceField> sourceFieldOptional = sourceRecordTypeDefinition.getReadOnlyRecordFieldByUuid(sourceFieldUuid);
        Optional<ReadOnlyRecordSourceField> targetFieldOptional = targetRecordTypeDefinition.getReadOnlyRecordFieldByUuid(targetFieldUuid);
        boolean sourceFieldNotPresent = !sourceFieldOptional.isPresent();
        boolean targetFieldNotPresent = !targetFieldOptional.isPresent();
        // Both missing fields are checked first so that the log names both UUIDs in one message
        // rather than only the first missing one.
        if (sourceFieldNotPresent && targetFieldNotPresent) {
            logInvalidRelationship(String.format("Invalid Relationship: Source field [uuid: %s] and target field [uuid: %s] are not present",
                    sourceFieldUuid, targetFieldUuid));
            return false;
        } else if (sourceFieldNotPresent) {
            logInvalidRelationship(String.format("Invalid Relationship: Source field [uuid: %s] is not present",
                    sourceFieldUuid));
            return false;
        } else if (targetFieldNotPresent) {
            logInvalidRelationship(String.format("Invalid Relationship: Target field [uuid: %s] is not present",
                    targetFieldUuid));
            return false;
        }

        ReadOnlyRecordSourceField sourceField = sourceFieldOptional.get();
        ReadOnlyRecordSourceField targetField = targetFieldOptional.get();

        // check for relationship fields with type ExtraLongText
        if (featureToggleClient.isFeatureEnabled("ae.insights-and-data-exploration.large-text-field") &&
                (RecordFieldSubtype.XL_TEXT.equals(sourceField.getSubType())
                        || RecordFieldSubtype.XL_TEXT.equals(targetField.getSubType())
                )) {
            logInvalidRelationship("Invalid Relationship: Source/Target field type is of type Extra Long Text");
            return false;
        }

        // make sure source and target have same data type
        String sourceFieldType = sourceField.getType();
        String targetFieldType = targetField.getType();
        // The document exception reads the target UUID from the relationship itself, not from
        // targetRecordTypeDefinition. For example, a source of TYPE_DOCUMENT, a target of
        // TYPE_INTEGER and a target UUID equal to the documents record type pass, while the same
        // field types aimed at any other record type fail.
        if (!sourceFieldType.equals(targetFieldType)) {
            // relationships to document have special rules
            if (!(TYPE_DOCUMENT.equals(sourceFieldType) &&
                    TYPE_INTEGER.equals(targetFieldType) &&
                    KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid().equals(recordRelationship.getTargetRecordTypeUuid()))) {
                logInvalidRelationship(String.format("Invalid Relationship: Source field type [%s] and target field type [%s] are different",
                        sourceFieldType, targetFieldType));
                return false;
            }
        } else if (KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid().equals(recordRelationship.getTargetRecordTypeUuid())) {
            logInvalidRelationship(String.format("Invalid Relationship to System Document Record Type: " +
                    "Source field type should be 'Document' but is [%s] instead.", sourceFieldType));
            return false;
        }

        // make sure uniqueness check is satisfied depending on cardinality
        RelationshipType relationshipType = recordRelationship.getRelationshipType();
        // The display text is used only to fill the uniqueness error messages.
        String relationshipTypeDisplayText = relationshipType.getDisplayText();
        if (!isSourceAndTargetFieldUniquenessValid(relationshipType, relationshipTypeDisplayText,
                sourceField.getIsUnique(), targetField.getIsUnique())) {
            return false;
        }

        //make sure relationship name is valid
        return isRelationshipNameValid(recordRelationship.getRelationshipName(), sourceRecordTypeDefinition);
    }

    /**
     * Applies the name rules in order: not null or empty, ASCII letters and digits only, at most
     * 255 characters, no repeat among the source's relationships, and no clash with a source field
     * name.
     */
    private boolean isRelationshipNameValid(String relationshipName, SupportsReadOnlyReplicatedRecordType sourceRecordTypeDefinition) {
        // A null or empty name fails without any log message, unlike every other rejection.
        if (Strings.isNullOrEmpty(relationshipName)) {
            return false;
        }
        // For example, "orderItems" and "item2" match, but "order_items" and "order items" fail.
        // Non-ASCII letters also fail.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
        Matcher matcher = pattern.matcher(relationshipName);
        if (!matcher.matches()) {
            logInvalidRelationship(String.format("Invalid Relationship: Relationship name [%s] contains invalid characters", relationshipName));
            return false;
        }
        if (relationshipName.length() > 255) {
            logInvalidRelationship("Invalid Relationship: Relationship name exceeds the character limit of 255");
            return false;
        }
        // Names are compared case-sensitively. A count of 1 passes, so one existing relationship
        // with this name is tolerated (for example, the one being validated, if it is already in
        // the source's list); two or more fail.
        Long relationshipNameCount = sourceRecordTypeDefinition.getRecordRelationshipCfgsReadOnly().stream()
                .filter(relationship -> relationship.getRelationshipName().equals(relationshipName))
                .count();
        if (relationshipNameCount > 1) {
            logInvalidRelationship(String.format("Invalid Relationship: Relationship name [%s] has duplicates", relationshipName));
            return false;
        }

        // Field names are compared without regard to case, so the name "Status" clashes with a
        // field named "status".
        Long duplicateFieldNameCount = sourceRecordTypeDefinition.getRecordFieldsReadOnly().stream()
            .filter(field -> field.getFieldName().equalsIgnoreCase(relationshipName))
            .count();
        if (duplicateFieldNameCount > 0) {
            logInvalidRelationship(String.format("Invalid Relationship: Relationship name [%s] duplicates a field name",
                relationshipName));
            return false;
        }

        return true;
    }

    /**
     * Based on RelationshipType, source and target field are checked to see if they are unique or not.
     * If it doesn't conform to the constraints, the relationship is invalid.
     */
    private boolean isSourceAndTargetFieldUniquenessValid(RelationshipType relationshipType,
                                                          String relationshipTypeDisplayText,
                                                          boolean sourceFieldIsUnique,
                                                          boolean targetFieldIsUnique) {
        // Required uniqueness, given as source then target: ONE_TO_ONE needs unique and unique,
        // ONE_TO_MANY needs unique and non-unique, and MANY_TO_ONE needs non-unique and unique.
        // Any other RelationshipType value passes both checks.
        if ((relationshipType.equals(RelationshipType.ONE_TO_ONE) ||
                relationshipType.equals(RelationshipType.ONE_TO_MANY)) &&
                !sourceFieldIsUnique) {
            logInvalidRelationship(String.format(SOURCE_FIELD_MUST_BE_UNIQUE, relationshipTypeDisplayText));
            return false;
        } else if (relationshipType.equals(RelationshipType.MANY_TO_ONE) &&
                sourceFieldIsUnique) {
            logInvalidRelationship(String.format(SOURCE_FIELD_MUST_NOT_BE_UNIQUE, relationshipTypeDisplayText));
            return false;
        }

        // The target rule is reached only if the source rule passed, so at most one uniqueness
        // message is logged.
        if ((relationshipType.equals(RelationshipType.ONE_TO_ONE) ||
                relationshipType.equals(RelationshipType.MANY_TO_ONE)) &&
                !targetFieldIsUnique) {
            logInvalidRelationship(String.format(TARGET_FIELD_MUST_BE_UNIQUE, relationshipTypeDisplayText));
            return false;
        } else if (relationshipType.equals(RelationshipType.ONE_TO_MANY) &&
                targetFieldIsUnique) {
            logInvalidRelationship(String.format(TARGET_FIELD_MUST_NOT_BE_UNIQUE, relationshipTypeDisplayText));
            return false;
        }
        return true;
    }

    /**
     * Messages are written only when debug logging is enabled, but callers still build the
     * formatted string before this guard.
     */
    private void logInvalidRelationship(String message) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }
    }
}
