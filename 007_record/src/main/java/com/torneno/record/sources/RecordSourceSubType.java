/*
 * Source subtypes, each with display text and a stored byte code; getByCode maps a code back and
 * returns null for null or unknown codes.
 */
package com.torneno.record.sources;

import com.torneno.suiteapi.type.Hidden;

import javax.xml.bind.annotation.XmlType;

@Hidden
@XmlType(name = "RecordSourceSubType", namespace = "http://www.appian.com/ae/types/2009")
public enum RecordSourceSubType {
  NONE ("NONE", (byte) 1),
  TRANSFORMATION ("TRANSFORMATION", (byte) 2);

  private final String text;
  private final byte code;

  RecordSourceSubType(String text, byte code) {
    this.code = code;
    this.text = text;
  }

  public String getText() {
    return this.text;
  }

  public byte getCode() {
    return code;
  }

  public static RecordSourceSubType getByCode(Byte code) {
    if (code == null) {
      return null;
    }
    for(RecordSourceSubType subType:values()) {
      // The Byte is unboxed for this comparison, so only codes 1 and 2 match; code 3 returns null.
      if (subType.getCode() == code) {
        return subType;
      }
    }
    return null;
  }
}
