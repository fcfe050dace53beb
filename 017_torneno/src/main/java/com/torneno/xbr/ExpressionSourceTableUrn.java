/*
 * Wraps an expression record source as a URN whose whole text is the source system key, and which
 * has no table name. A caller builds one either directly from a known key or through parse, which
 * goes through the superclass URN constructor and turns a rejected string into a thrown exception.
 * initializeFromUrnString accepts any non-blank text as the key and returns, rather than throws,
 * its error.
 */
package com.torneno.xbr;

import com.torneno.record.sources.urn.RootSourceTableUrn;

/**
 * Source URN of a record type backed by an expression: its whole text is the source system key
 * (the expression rule's uuid); such a source has no table.
 */
public class ExpressionSourceTableUrn extends RootSourceTableUrn {
  private String sourceSystemKey;

  public ExpressionSourceTableUrn(String sourceSystemKey) {
    this.sourceSystemKey = sourceSystemKey;
  }

  /**
   * The boolean only gives this constructor a signature distinct from the public one, so that
   * parse can reach the superclass string constructor.
   */
  private ExpressionSourceTableUrn(String sourceUrn, boolean parse) {
    super(sourceUrn);
  }

  /** Parses the key; throws IllegalArgumentException for a null or blank one. */
  public static ExpressionSourceTableUrn parse(String sourceUrn) {
    ExpressionSourceTableUrn urn = new ExpressionSourceTableUrn(sourceUrn, true);
    // parse throws the recorded error rather than handing back a URN whose key was never set.
    if (urn.getParseError() != null) {
      throw urn.getParseError();
    }
    return urn;
  }

  @Override
  protected RuntimeException initializeFromUrnString(String urn) {
    // Any text that is not blank is accepted as it stands; for example "  " is refused but " abc"
    // is kept untrimmed.
    if (urn == null || urn.trim().isEmpty()) {
      return new IllegalArgumentException("Expression record source UUID is invalid: " + urn);
    }
    this.sourceSystemKey = urn;
    return null;
  }

  @Override
  public String getSourceSystemKey() {
    return sourceSystemKey;
  }

  @Override
  public String getTableName() {
    return null;
  }

  @Override
  public String toString() {
    return sourceSystemKey;
  }
}
