/*
 * Pairs the single subtype with its text value and parses text back into that constant.
 */
package com.torneno.core.expr.portable.cdt;

/** The subtype of a record field beyond its type: extra long text is stored and queried differently. */
public enum RecordFieldSubtype {
  XL_TEXT("xlText");

  private final String value;

  RecordFieldSubtype(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /** The constant of that value (or constant name), ignoring case. */
  public static RecordFieldSubtype fromValue(String value) {
    for (RecordFieldSubtype c : values()) {
      // Both "xlText" and "XL_TEXT" match, in any case. Null or any other text falls through to
      // the IllegalArgumentException.
      if (c.value.equalsIgnoreCase(value) || c.name().equalsIgnoreCase(value)) {
        return c;
      }
    }
    throw new IllegalArgumentException("No RecordFieldSubtype for " + value);
  }
}
