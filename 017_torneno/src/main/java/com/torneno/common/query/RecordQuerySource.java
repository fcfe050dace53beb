/*
 * Maps each place a record query can come from to a source string, and also to a one-byte code
 * taken from its position in the enum.
 */
package com.torneno.common.query;

/**
 * Where a record query came from. The query performance monitor stores a source as its byte.
 */
public enum RecordQuerySource {
  GRID_FIELD("gridField_v1_recordData"),
  QUERY_RECORD_TYPE("queryRecordType_v1"),
  QUERY_RECORD_BY_IDENTIFIER("queryRecordByIdentifier_v1"),
  RV_RECORD_ACTIONS("rv_record_actions"),
  RV_RECORD_VIEWS("rv_record_views"),
  AI_COPILOT("aiCopilot"),
  OTHER_SOURCE("other_source");

  private final String sourceString;

  RecordQuerySource(String sourceString) {
    this.sourceString = sourceString;
  }

  public String getSourceString() {
    return sourceString;
  }

  /**
   * The byte is the ordinal, so reordering the constants or inserting one before the end changes
   * the byte of every later source. For example, OTHER_SOURCE is 6, and inserting a constant
   * before it makes that byte 7.
   */
  public byte getSourceByte() {
    return (byte) ordinal();
  }

  /** The source with the given source string; null when none has it. */
  public static RecordQuerySource getRecordQuerySource(String sourceString) {
    for (RecordQuerySource source : values()) {
      // Matching is exact and case-sensitive, and a null argument never matches.
      if (source.sourceString.equals(sourceString)) {
        return source;
      }
    }
    return null;
  }

  /** The source stored as the given byte; null when none is. */
  public static RecordQuerySource fromSourceByte(byte sourceByte) {
    // Any byte outside 0 to values().length - 1 gives null; this includes every negative byte.
    return sourceByte >= 0 && sourceByte < values().length ? values()[sourceByte] : null;
  }
}
