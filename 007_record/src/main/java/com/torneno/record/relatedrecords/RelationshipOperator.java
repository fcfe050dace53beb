/*
 * Comparison operator for a relationship, identified both by a byte code and by its text. Every
 * lookup falls back to EQUALS on unmatched input, logging at debug level instead of throwing.
 * EQUALS is the only constant, so each lookup returns it for any argument.
 */
package com.torneno.record.relatedrecords;

import org.apache.log4j.Logger;

public enum RelationshipOperator {

    /**
     * Text "=" and code 1; valueOfStringCode("1") reaches it through the byte lookup.
     */
    EQUALS("=", ((byte) 1));

  private static final Logger LOG = Logger.getLogger(RelationshipOperator.class);
  public static final String LOCAL_PART = "RelationshipOperator";

  /* Properties */
  private final byte code;
  private final String text;

  private RelationshipOperator(String text, byte code) {
    this.text = text;
    this.code = code;
  }

  public String getText() {
    return this.text;
  }

  public byte getCode() {
    return this.code;
  }

  /**
   * Linear scan over values(); an unmatched code returns the default instead of null or an
   * exception.
   */
  public static RelationshipOperator valueOfByteCode(byte code) {
    for (RelationshipOperator c : RelationshipOperator.values()) {
      if (c.getCode() == code) {
        return c;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("unknown relationship operator code [" + code + "]");
    }
    return RelationshipOperator.EQUALS;
  }

  /**
   * Parses the string as an int and narrows it to a byte before the byte lookup, so out-of-range
   * numbers wrap: "257" becomes (byte) 1 and maps to EQUALS. Null, empty or non-numeric input also
   * yields EQUALS, with the parse exception logged at debug level.
   */
  public static RelationshipOperator valueOfStringCode(String code) {
    if (code == null || code.length() == 0) {
      return RelationshipOperator.EQUALS;
    }
    try {
      return RelationshipOperator.valueOfByteCode((byte) Integer.parseInt(code));
    }
    catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Invalid Relationship operator; reverting to default.", e);
      }
      return RelationshipOperator.EQUALS;
    }
  }

  /**
   * Exact, case-sensitive match on the text; a null argument matches nothing and yields EQUALS.
   */
  public static RelationshipOperator fromText(String text) {
    for (RelationshipOperator c : RelationshipOperator.values()) {
      if (c.getText().equals(text)) {
        return c;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("unknown relationship operator name [" + text + "]");
    }
    return RelationshipOperator.EQUALS;
  }
}
