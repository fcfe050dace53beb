/*
 * Holds one record type's identity, display names, URL stub, source type and subtype codes, system
 * flag, and data steward user and group counts. Values come in through the constructor, usually
 * from GovernanceRecordTypeBuilder. Only the two counts can change afterwards, through their
 * setters. Equality and hashing cover every field, the counts included.
 */
package com.torneno.record.entities;

import java.util.Objects;

public class GovernanceRecordType {
  /**
   * These two names label the count fields in the toString output.
   */
  public static final String USERS_COUNT_PROPERTY = "dataStewardUsersCount";
  public static final String GROUPS_COUNT_PROPERTY = "dataStewardGroupsCount";
  private final Long id;
  private final String uuid;
  private final String name;
  private final String pluralName;
  private final String urlStub;
  /**
   * Not final, but nothing here reassigns the two codes or the system flag after construction.
   */
  private byte sourceTypeByte;
  private byte sourceSubTypeByte;
  private boolean isSystem;
  private Long dataStewardUsersCount;
  private Long dataStewardGroupsCount;

  /**
   * The parameter order differs from the field order: isSystem comes before the two byte codes, so
   * positional callers must follow this signature.
   */
  public GovernanceRecordType(
      Long id,
      String uuid,
      String name,
      String pluralName,
      String urlStub,
      boolean isSystem,
      byte sourceTypeByte,
      byte sourceSubTypeByte,
      Long dataStewardUsersCount,
      Long dataStewardGroupsCount
) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
    this.pluralName = pluralName;
    this.urlStub = urlStub;
    this.sourceTypeByte = sourceTypeByte;
    this.sourceSubTypeByte = sourceSubTypeByte;
    this.isSystem = isSystem;
    this.dataStewardUsersCount = dataStewardUsersCount;
    this.dataStewardGroupsCount = dataStewardGroupsCount;
  }

  public Long getId() {
    return id;
  }
  public String getUuid() {
    return uuid;
  }
  public String getName() {
    return name;
  }
  public String getPluralName() {
    return pluralName;
  }
  public String getUrlStub() {
    return urlStub;
  }
  public byte getSourceTypeByte() {
    return sourceTypeByte;
  }
  public byte getSourceSubTypeByte() {
    return sourceSubTypeByte;
  }
  public boolean getIsSystem() {
    return isSystem;
  }
  public Long getDataStewardUsersCount() {
    return dataStewardUsersCount;
  }
  public Long getDataStewardGroupsCount() {
    return dataStewardGroupsCount;
  }
  /**
   * Changing either count changes equals and hashCode, so an instance should not be updated while
   * it is held as a key in a hash-based collection.
   */
  public void setDataStewardUsersCount(Long dataStewardUsersCount) {
    this.dataStewardUsersCount = dataStewardUsersCount;
  }
  public void setDataStewardGroupsCount(Long dataStewardGroupsCount) {
    this.dataStewardGroupsCount = dataStewardGroupsCount;
  }

  @Override
  public String toString() {
    return "GovernanceRecordType{" +
        "id=" + id +
        ", uuid='" + uuid + '\'' +
        ", name='" + name + '\'' +
        ", pluralName='" + pluralName + '\'' +
        ", urlStub='" + urlStub + '\'' +
        ", sourceTypeByte=" + sourceTypeByte +
        ", sourceSubTypeByte=" + sourceSubTypeByte +
        ", isSystem=" + isSystem +
        ", "+ USERS_COUNT_PROPERTY + "=" + dataStewardUsersCount +
        ", "+ GROUPS_COUNT_PROPERTY + "=" + dataStewardGroupsCount +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GovernanceRecordType that = (GovernanceRecordType) o;
    // Primitives are compared with ==, and nullable objects with Objects.equals, so two null ids
    // or counts count as equal.
    return sourceTypeByte == that.sourceTypeByte &&
        sourceSubTypeByte == that.sourceSubTypeByte &&
        isSystem == that.isSystem &&
        Objects.equals(id, that.id) &&
        Objects.equals(uuid, that.uuid) &&
        Objects.equals(name, that.name) &&
        Objects.equals(pluralName, that.pluralName) &&
        Objects.equals(urlStub, that.urlStub) &&
        Objects.equals(dataStewardUsersCount, that.dataStewardUsersCount) &&
        Objects.equals(dataStewardGroupsCount, that.dataStewardGroupsCount);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal instances hash alike.
    return Objects.hash(id, uuid, name, pluralName, urlStub, isSystem, sourceTypeByte, sourceSubTypeByte, dataStewardUsersCount, dataStewardGroupsCount);
  }
}
