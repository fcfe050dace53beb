/*
 * Each property source carries a text form and a one-byte code. Lookups map either form back to
 * its constant and throw IllegalArgumentException when nothing matches.
 */
package com.torneno.record.domain;

import com.torneno.suiteapi.type.Hidden;

import javax.xml.bind.annotation.XmlType;

@Hidden
@XmlType(name = "RecordTypePropertySource", namespace = "http://www.appian.com/ae/types/2009")
public enum  RecordTypePropertySource {
  /**
   * Codes run from 1 to 4, and each text equals its constant's name. The two lookups below match
   * on exactly these values.
   */
  DERIVED("DERIVED", (byte) 1),
  STATIC("STATIC", (byte) 2),
  EXPRESSION("EXPRESSION", (byte) 3),
  DEFAULT("DEFAULT", (byte) 4);

  public static final String LOCAL_PART = "RecordTypePropertySource";
  private final byte code;
  private final String text;

  RecordTypePropertySource(String text, byte code) {
    this.text = text;
    this.code = code;
  }

  public String getText() {
    return text;
  }

  public byte getCode() {
    return code;
  }

  /**
   * This overloads the built-in valueOf(String) and scans values() in order, so a code of 0 or 5
   * throws.
   */
  public static RecordTypePropertySource valueOf(byte code) {
    for (RecordTypePropertySource c : values()) {
      if (c.getCode() == code) {
        return c;
      }
    }
    throw new IllegalArgumentException("unknown category code [" + code + "]");
  }

  /**
   * The match is case-sensitive. A null or lowercase text such as derived never equals any
   * constant's text, so it throws.
   */
  public static RecordTypePropertySource fromText(String text) {
    for (RecordTypePropertySource c : values()) {
      if (c.getText().equals(text)) {
        return c;
      }
    }
    throw new IllegalArgumentException("unknown category name [" + text + "]");
  }
}
