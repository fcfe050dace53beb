/*
 * Lists the states of a record index event, each with the fixed byte code that is persisted;
 * getByCode maps a stored code back to its state.
 */
package com.torneno.record.recordindexevent;

/**
 * State of a record index event, with the code it is stored under.
 */
public enum RecordIndexEventStatus {
  /**
   * These codes are what rows hold, so renumbering one changes the meaning of rows already stored.
   */
  PENDING((byte) 1),
  RUNNING((byte) 2),
  COMPLETED((byte) 3),
  FAILED((byte) 4);

  private final byte code;

  RecordIndexEventStatus(byte code) {
    this.code = code;
  }

  public Byte getCode() {
    return code;
  }

  /** Null for a null or unknown code. */
  public static RecordIndexEventStatus getByCode(Byte code) {
    if (code == null) {
      return null;
    }
    for (RecordIndexEventStatus status : values()) {
      // The Byte is unboxed for the comparison, e.g. code 3 gives COMPLETED.
      if (status.code == code) {
        return status;
      }
    }
    return null;
  }
}
