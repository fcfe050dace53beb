/*
 * Lists the load-error severities, each paired with a one-byte code. getByCode maps a stored code
 * back to its constant by scanning every value, and returns null for a null or unknown code.
 */
package com.torneno.record.replicaloaderror;

public enum ReplicaLoadErrorType {
  ERROR("ERROR", (byte)1),
  WARNING("WARNING", (byte)2);

  private String typeText;
  private byte code;

  private ReplicaLoadErrorType(String typeText, byte code) {
    this.typeText = typeText;
    this.code = code;
  }

  public Byte getCode() {
    return code;
  }

  public static ReplicaLoadErrorType getByCode(Byte code) {
    if (code == null) return null;
    for (ReplicaLoadErrorType type : values()) {
      if (type.getCode().equals(code)) {
        return type;
      }
    }
    return null;
  }
}
