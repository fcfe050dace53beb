/*
 * Holds a read-only relationship whose UUID, name, type and endpoints are filled in through
 * package-private setters, so only code in this package can populate it. The operator and update
 * behavior are fixed constants. Accessors tied to stored relationships (id, target ref, join
 * table, relationship data, functionalEquals) throw UnsupportedOperationException.
 */
package com.torneno.record.relatedrecords.service;

import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipOperator;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.type.refs.Ref;

/**
 * Every field stays null until its setter is called, and the setters do no validation.
 */
class RuntimeInverseRecordRelationship implements ReadOnlyRecordRelationship {
    private String uuid;
    private String name;
    private RelationshipType relationshipType;
    private Long sourceRecordTypeId;
    private String sourceRecordTypeFieldUuid;
    private String targetRecordTypeUuid;
    private String targetRecordTypeFieldUuid;

    @Override
    public Long getId() {
        // With no id available, an instance can be identified only through getUuid.
        throw new UnsupportedOperationException("Not supported for runtime inverse relationships");
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getRelationshipName() {
        return name;
    }

    void setRelationshipName(String name) {
        this.name = name;
    }

    @Override
    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    void setRelationshipType(RelationshipType relationshipType) {
        this.relationshipType = relationshipType;
    }

    @Override
    public RelationshipOperator getRelationshipOperator() {
        // These are returned regardless of the fields that were set, so every instance compares
        // values with EQUALS and never cascades updates.
        return RelationshipOperator.EQUALS;
    }

    @Override
    public UpdateBehavior getUpdateBehavior() {
        return UpdateBehavior.NON_CASCADING;
    }

    @Override
    public Long getSourceRecordTypeId() {
        return sourceRecordTypeId;
    }

    void setSourceRecordTypeId(Long sourceRecordTypeId) {
        this.sourceRecordTypeId = sourceRecordTypeId;
    }

    @Override
    public String getSourceRecordTypeFieldUuid() {
        return sourceRecordTypeFieldUuid;
    }

    void setSourceRecordTypeFieldUuid(String sourceRecordTypeFieldUuid) {
        this.sourceRecordTypeFieldUuid = sourceRecordTypeFieldUuid;
    }

    public Ref<Long, String> getTargetRecordTypeRef() {
        throw new UnsupportedOperationException("Not supported for runtime inverse relationships");
    }

    @Override
    public String getTargetRecordTypeUuid() {
        return targetRecordTypeUuid;
    }

    void setTargetRecordTypeUuid(String targetRecordTypeUuid) {
        this.targetRecordTypeUuid = targetRecordTypeUuid;
    }

    @Override
    public String getTargetRecordTypeFieldUuid() {
        return targetRecordTypeFieldUuid;
    }

    void setTargetRecordTypeFieldUuid(String targetRecordTypeFieldUuid) {
        this.targetRecordTypeFieldUuid = targetRecordTypeFieldUuid;
    }

    @Override
    public Ref<String, String> getJoinTableRef() {
        // No join table is carried, so all three join-table accessors throw rather than return
        // null.
        throw new UnsupportedOperationException("Not supported for runtime inverse relationships");
    }

    @Override
    public String getJoinTableSourceField() {
        throw new UnsupportedOperationException("Not supported for runtime inverse relationships");
    }

    @Override
    public String getJoinTableTargetField() {
        throw new UnsupportedOperationException("Not supported for runtime inverse relationships");
    }

    /**
     * Relationship data is not held here either, so this accessor throws in the same way.
     */
    public String getRelationshipData() {
        throw new UnsupportedOperationException("Not supported for runtime inverse relationships");
    }

    public boolean functionalEquals(Object o) {
        // Because this throws, instances cannot be compared through functionalEquals; equals is
        // not overridden, so plain equality is object identity.
        throw new UnsupportedOperationException("Not supported for runtime inverse relationships");
    }
}
