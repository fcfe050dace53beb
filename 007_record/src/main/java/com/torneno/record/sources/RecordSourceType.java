/*
 * Record source types, each with display text and a byte code, plus lookups from a stored code and
 * from a display-facing string.
 */
package com.torneno.record.sources;

import com.torneno.suiteapi.type.Hidden;

import javax.xml.bind.annotation.XmlType;

@Hidden
@XmlType(name = "RecordSourceType", namespace = "http://www.appian.com/ae/types/2009")
public enum RecordSourceType {
  RDBMS_TABLE("RDBMS_TABLE", (byte)1),
  CONNECTED_SYSTEM("CONNECTED_SYSTEM", (byte)2),
  EXPRESSION("EXPRESSION", (byte)3);

  private final byte code;
  private final String text;

  RecordSourceType(String text, byte code) {
    this.text = text;
    this.code = code;
  }

  public String getText() {
    return this.text;
  }

  public byte getCode() {
    return code;
  }

  /**
   * Codes 1 to 3 map to RDBMS_TABLE, CONNECTED_SYSTEM and EXPRESSION; null or any other code
   * returns null.
   */
  public static RecordSourceType getByCode(Byte code) {
    if (code == null) {
      return null;
    }
    for(RecordSourceType type : RecordSourceType.values()) {
      if (type.getCode() == code) {
        return type;
      }
    }
    return null;
  }

  public static RecordSourceType getSourceTypeForDisplay(String sourceType) {
    // A switch on a String throws NullPointerException for null input, unlike getByCode, which
    // returns null; unmatched strings such as "file" return null.
    switch (sourceType) {
      case "database":
        return RDBMS_TABLE;
      case "salesforce":
        return CONNECTED_SYSTEM;
      case "webService":
        return EXPRESSION;
      default:
        return null;
    }
  }
}
