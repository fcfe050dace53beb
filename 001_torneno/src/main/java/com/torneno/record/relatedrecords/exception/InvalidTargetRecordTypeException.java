/*
 * Checked exception for a relationship whose target record type could not be resolved. It keeps
 * the underlying cause, the target UUID and the relationship.
 */
package com.torneno.record.relatedrecords.exception;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;

import java.util.List;

public class InvalidTargetRecordTypeException extends Exception {

    public static final String INVALID_TARGET_RECORD_TYPE_ERROR = "Unable to resolve target record type [uuid: %s] for relationship [uuid: %s] in path [%s]";

    private final String targetRecordTypeUuid;
    private final ReadOnlyRecordRelationship recordRelationship;

    public InvalidTargetRecordTypeException(String affectedRecordTypeUuid, ReadOnlyRecordRelationship recordRelationship, List<String> relationshipPath, Throwable cause) {
        // The path is joined with dots, so ["a","b"] prints as "a.b". It is used only in this
        // message and is not stored. A null relationship or path throws NullPointerException while
        // the message is built.
        super(String.format(
                INVALID_TARGET_RECORD_TYPE_ERROR,
                affectedRecordTypeUuid,
                recordRelationship.getUuid(),
                String.join(".", relationshipPath)),
                cause
        );
        // The constructor's affectedRecordTypeUuid is what getTargetRecordTypeUuid returns.
        this.targetRecordTypeUuid = affectedRecordTypeUuid;
        this.recordRelationship = recordRelationship;
    }

    public String getTargetRecordTypeUuid() {
        return targetRecordTypeUuid;
    }

    public ReadOnlyRecordRelationship getRecordRelationship() {
        return recordRelationship;
    }

}
