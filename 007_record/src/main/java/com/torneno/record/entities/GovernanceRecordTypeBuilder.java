/*
 * Collects record type values through chained setters that each return the same builder, and build
 * then passes them to the GovernanceRecordType constructor. Fields left unset stay null or false,
 * except the subtype code, which falls back to the code of RecordSourceSubType.NONE.
 */
package com.torneno.record.entities;

import com.torneno.record.sources.RecordSourceSubType;

public class GovernanceRecordTypeBuilder {
    private Long id;
    private String uuid;
    private String name;
    private String pluralName;
    private String urlStub;
    /**
     * Boxed so that an unset code stays null, which lets build detect a missing subtype and apply
     * its default.
     */
    private Byte sourceTypeByte;
    private Byte sourceSubTypeByte;
    private boolean isSystem;
    private Long dataStewardUsersCount;
    private Long dataStewardGroupsCount;

    public GovernanceRecordTypeBuilder id(Long id) {
        this.id = id;
        return this;
    }

    public GovernanceRecordTypeBuilder uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public GovernanceRecordTypeBuilder name(String name) {
        this.name = name;
        return this;
    }

    public GovernanceRecordTypeBuilder pluralName(String pluralName) {
        this.pluralName = pluralName;
        return this;
    }

    public GovernanceRecordTypeBuilder urlStub(String urlStub) {
        this.urlStub = urlStub;
        return this;
    }

    public GovernanceRecordTypeBuilder sourceTypeByte(byte sourceTypeByte) {
        this.sourceTypeByte = sourceTypeByte;
        return this;
    }

    public GovernanceRecordTypeBuilder sourceSubTypeByte(byte sourceSubTypeByte) {
        this.sourceSubTypeByte = sourceSubTypeByte;
        return this;
    }

    public GovernanceRecordTypeBuilder isSystem(boolean isSystem) {
        this.isSystem = isSystem;
        return this;
    }

    public GovernanceRecordTypeBuilder dataStewardUsersCount(Long dataStewardUsersCount) {
        this.dataStewardUsersCount = dataStewardUsersCount;
        return this;
    }

    public GovernanceRecordTypeBuilder dataStewardGroupsCount(Long dataStewardGroupsCount) {
        this.dataStewardGroupsCount = dataStewardGroupsCount;
        return this;
    }

    public GovernanceRecordType build() {
        // sourceTypeByte is unboxed into the constructor's byte parameter, so calling build before
        // sourceTypeByte is set throws NullPointerException. A null subtype is replaced by NONE's
        // code instead. The builder is not reset, so later build calls reuse the earlier values.
        final GovernanceRecordType governanceRecordType =  new GovernanceRecordType(
                id, uuid, name, pluralName,
                urlStub, isSystem, sourceTypeByte,
                sourceSubTypeByte == null ? RecordSourceSubType.NONE.getCode() : sourceSubTypeByte,
                dataStewardUsersCount,
                dataStewardGroupsCount
        );
        return governanceRecordType;
    }
}
