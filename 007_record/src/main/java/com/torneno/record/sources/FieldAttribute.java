/*
 * Field attributes stored as byte codes, with lookups by code or by constant name; both return
 * null for null or unmatched input.
 */
package com.torneno.record.sources;

public enum FieldAttribute {
  ROLLING_SYNC_SORT_FIELD((byte) 1),
  INCREMENTAL_SYNC_LAST_MODIFIED_FIELD((byte) 2);

  private final byte code;

  FieldAttribute(byte code) {
    this.code = code;
  }

  public byte getCode() {
    return code;
  }

  public static FieldAttribute getByCode(Byte code) {
    if (code == null) { 
      return null;
    }
    for (FieldAttribute fieldAttribute: values()) {
      // The Byte is unboxed for this comparison, so code 2 matches
      // INCREMENTAL_SYNC_LAST_MODIFIED_FIELD.
      if (fieldAttribute.getCode() == code) { 
        return fieldAttribute; 
      }
    }
    return null; 
  }
  
  public static FieldAttribute getByName(String name) {
    if (name == null) { 
      return null;
    }
    for (FieldAttribute fieldAttribute: values()) {
      // Matching is exact and case-sensitive on the constant name.
      if (fieldAttribute.name().equals(name)) {
        return fieldAttribute;
      }
    }
    return null;
  }
}
