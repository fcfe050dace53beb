/*
 * Holds the resolution result for one record field reference and derives facts from its query
 * info. The query info is the relationship UUIDs followed by the field UUID, joined by "/". It
 * also records whether the field is usable: an error text, invalid-field metadata or missing
 * privileges each make it invalid. getStoredFormFromQueryInfo builds the same string that
 * RecordField.getStoredForm builds from its separate parts.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * What a record field reference resolved to: its query info ("r1/r2/fieldUuid"), type, subtype and
 * calculation type, the base record type, and whether it is valid and visible to the user.
 */
public class RecordFieldData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String baseRecordTypeUuid;
  private final String queryInfo;
  private final Type<?> type;
  private final RecordFieldSubtype subType;
  private final RecordFieldCalculationType fieldCalculationType;
  private final List<String> oneToManyRelationshipNames;
  private final boolean insufficientPrivileges;
  private final String errorDisplayText;
  private final InvalidRecordFieldMetadata invalidRecordFieldMetadata;

  public RecordFieldData(String baseRecordTypeUuid, String queryInfo, Type<?> type, RecordFieldSubtype subType,
      RecordFieldCalculationType fieldCalculationType, List<String> oneToManyRelationshipNames,
      boolean insufficientPrivileges, String errorDisplayText, InvalidRecordFieldMetadata invalidRecordFieldMetadata) {
    this.baseRecordTypeUuid = baseRecordTypeUuid;
    this.queryInfo = queryInfo;
    this.type = type;
    this.subType = subType;
    this.fieldCalculationType = fieldCalculationType;
    // Null becomes an empty list, so hasOneToManyRelationship never meets null. A given list is
    // wrapped, not copied, so later changes to it show through.
    this.oneToManyRelationshipNames = oneToManyRelationshipNames == null ? Collections.emptyList()
        : Collections.unmodifiableList(oneToManyRelationshipNames);
    this.insufficientPrivileges = insufficientPrivileges;
    this.errorDisplayText = errorDisplayText;
    this.invalidRecordFieldMetadata = invalidRecordFieldMetadata;
  }

  /**
   * The stored form of the field that the query info names on that record type. Synced and
   * unsynced record fields have the same stored form.
   */
  public static String getStoredFormFromQueryInfo(String recordTypeUuid, String queryInfo, boolean isSyncedRecord) {
    // For example, T and "R1/F" give #" plus the record field prefix plus "T/R1/F" plus a closing
    // quote. This matches RecordField's stored form for record type T, path [R1] and field F.
    return "#\"" + LiteralObjectReference.RECORD_FIELD_PREFIX + recordTypeUuid + "/" + queryInfo + "\"";
  }

  public String getBaseRecordTypeUuid() {
    return baseRecordTypeUuid;
  }

  /** The UUID of the field: the last part of the query info. */
  public String getUuid() {
    // For "R1/R2/F" this gives "F". With no "/", lastIndexOf is -1, so the whole query info is the
    // UUID.
    return queryInfo == null ? null : queryInfo.substring(queryInfo.lastIndexOf('/') + 1);
  }

  /** True for a field reached through a relationship (the query info has a relationship path). */
  public boolean isRelatedRecordField() {
    // Any "/" means at least one relationship precedes the field UUID; "F" alone is a base field.
    return queryInfo != null && queryInfo.indexOf('/') >= 0;
  }

  public String getQueryInfo() {
    return queryInfo;
  }

  public Type<?> getType() {
    return type;
  }

  public RecordFieldSubtype getSubType() {
    return subType;
  }

  public RecordFieldCalculationType getFieldCalculationType() {
    return fieldCalculationType;
  }

  public List<String> getOneToManyRelationshipNames() {
    return oneToManyRelationshipNames;
  }

  public boolean hasOneToManyRelationship() {
    return !oneToManyRelationshipNames.isEmpty();
  }

  public boolean hasInsufficientPrivileges() {
    return insufficientPrivileges;
  }

  /** Valid when the field was found and the user may see it. */
  public boolean isValid() {
    // Each of the three causes alone makes the field invalid, so a field found but hidden from the
    // user is invalid too.
    return errorDisplayText == null && invalidRecordFieldMetadata == null && !insufficientPrivileges;
  }

  public String getErrorDisplayText() {
    return errorDisplayText;
  }

  public InvalidRecordFieldMetadata getInvalidRecordFieldMetadata() {
    return invalidRecordFieldMetadata;
  }

  /** Why a field reference is invalid: the record type that it could not be resolved on. */
  public static class InvalidRecordFieldMetadata implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The record type on which the field could not be resolved.
     */
    private final String invalidRecordTypeUuid;

    public InvalidRecordFieldMetadata(String invalidRecordTypeUuid) {
      this.invalidRecordTypeUuid = invalidRecordTypeUuid;
    }

    public String getInvalidRecordTypeUuid() {
      return invalidRecordTypeUuid;
    }
  }
}
