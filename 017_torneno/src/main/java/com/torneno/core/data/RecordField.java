/*
 * Identifies a record field by base record type UUID, relationship path and field UUID, and
 * carries the resolved RecordFieldData alongside. Those three parts alone make up the stored form,
 * equality and hash; the field name and resolved data are carried but never compared.
 */
package com.torneno.core.data;

import com.torneno.core.expr.tree.LiteralObjectReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A reference to a record field: the base record type, the relationship path from it (relationship
 * UUIDs) and the field UUID, with the field's resolved data.
 */
public class RecordField implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String recordTypeUuid;
  private final String uuid;
  private final String fieldName;
  private final List<String> relationshipPath;
  private final RecordFieldData recordFieldData;

  public RecordField(String recordTypeUuid, String uuid, String fieldName, List<String> relationshipPath,
      RecordFieldData recordFieldData) {
    this.recordTypeUuid = recordTypeUuid;
    this.uuid = uuid;
    this.fieldName = fieldName;
    // A null and an empty path are both stored as null, so they compare equal. Other paths are
    // copied and made unmodifiable, so later changes to the caller's list do not reach this
    // object.
    this.relationshipPath = relationshipPath == null || relationshipPath.isEmpty() ? null
        : Collections.unmodifiableList(new ArrayList<>(relationshipPath));
    this.recordFieldData = recordFieldData;
  }

  /**
   * The stored form of a record field reference: #"&lt;record field prefix&gt;recordTypeUuid/r1/.../fieldUuid".
   */
  public static String getStoredForm(String recordTypeUuid, String fieldUuid, List<String> relationshipPath) {
    // For example, record type T, path [R1, R2] and field F give #" plus the record field prefix
    // plus "T/R1/R2/F" plus a closing quote; with no path it is "T/F".
    StringBuilder sb = new StringBuilder("#\"").append(LiteralObjectReference.RECORD_FIELD_PREFIX).append(recordTypeUuid);
    if (relationshipPath != null) {
      relationshipPath.forEach(r -> sb.append('/').append(r));
    }
    return sb.append('/').append(fieldUuid).append('"').toString();
  }

  public String getStoredForm() {
    return getStoredForm(recordTypeUuid, uuid, relationshipPath);
  }

  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  public String getUuid() {
    return uuid;
  }

  public String getFieldName() {
    return fieldName;
  }

  /** The relationship UUIDs from the base record type to the field's record type; null for a base field. */
  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  /** The type of the field's values; null when the field could not be resolved. */
  public com.torneno.core.expr.portable.Type<?> getType() {
    return recordFieldData == null ? null : recordFieldData.getType();
  }

  public RecordFieldData getRecordFieldData() {
    return recordFieldData;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RecordField)) {
      return false;
    }
    RecordField that = (RecordField) o;
    // Two references to the same field on the same path are equal even when one has resolved data
    // and the other does not.
    return Objects.equals(recordTypeUuid, that.recordTypeUuid) && Objects.equals(uuid, that.uuid)
        && Objects.equals(relationshipPath, that.relationshipPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordTypeUuid, uuid, relationshipPath);
  }

  @Override
  public String toString() {
    return getStoredForm();
  }
}
