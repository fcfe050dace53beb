package com.torneno.record.service.mutate;

import com.torneno.record.sources.ReadOnlyRecordSourceField;

/**
 * Internal class representing a one to one join source field's 'type', which is determined based
 * on the primary/unique key information of both fields in the join.
 */
enum OneToOneJoinFieldType {
    PK_TO_PK, PK_TO_UK, UK_TO_PK, UK_TO_UK;

    /**
     * A unique-key parent side (UK_TO_PK, UK_TO_UK) is handled as many-to-one; PK_TO_PK matches
     * neither helper.
     */
    static boolean treatLikeManyToOne(OneToOneJoinFieldType oneToOneJoinFieldType) {
        return UK_TO_PK.equals(oneToOneJoinFieldType) || UK_TO_UK.equals(oneToOneJoinFieldType);
    }

    static boolean treatLikeOneToMany(OneToOneJoinFieldType oneToOneJoinFieldType) {
        return PK_TO_UK.equals(oneToOneJoinFieldType);
    }

    /**
     * The record id field counts as the primary key and any other field as a unique key, e.g. a
     * record id parent with a non-id child gives PK_TO_UK.
     */
    static OneToOneJoinFieldType getOneToOneJoinFieldType(ReadOnlyRecordSourceField parentField, ReadOnlyRecordSourceField childField) {
        if (parentField.getIsRecordId()) {
            if (childField.getIsRecordId()) {
                return PK_TO_PK;
            } else {
                return PK_TO_UK;
            }
        } else {
            if (childField.getIsRecordId()) {
                return UK_TO_PK;
            } else {
                return UK_TO_UK;
            }
        }
    }
}
