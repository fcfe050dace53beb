/*
 * Checked exception for a relationship UUID that a record type does not have. Its message embeds
 * both UUIDs, and the record type and UUID stay available through getters.
 */
package com.torneno.record.relatedrecords.exception;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public class InvalidRelationshipException extends Exception {

    public static final String INVALID_RELATIONSHIP_ERROR = "Record Type: %s does not have a relationship with the uuid: %s";

    private final SupportsReadOnlyReplicatedRecordType recordTypeDefinition;
    private final String invalidRelationshipUuid;

    public InvalidRelationshipException(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, String invalidRelationshipUuid) {
        // getUuid() runs before the fields are set, so a null record type throws
        // NullPointerException here. Example message: "Record Type: rt-1 does not have a
        // relationship with the uuid: rel-9".
        super(String.format(
                INVALID_RELATIONSHIP_ERROR,
                recordTypeDefinition.getUuid(),
                invalidRelationshipUuid
        ));
        this.recordTypeDefinition = recordTypeDefinition;
        this.invalidRelationshipUuid = invalidRelationshipUuid;
    }

    public String getInvalidRelationshipUuid() {
        return invalidRelationshipUuid;
    }

    public SupportsReadOnlyReplicatedRecordType getRecordTypeDefinition() {
        return recordTypeDefinition;
    }

}
