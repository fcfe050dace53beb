/*
 * Maps each calculation type to its camel-case text value and parses such text back into a
 * constant.
 */
package com.torneno.core.expr.portable.cdt;

/** How a custom record field is calculated: when written (for each synced row) or when queried. */
public enum RecordFieldCalculationType {
  WRITE_TIME("writeTime"), QUERY_TIME("queryTime");

  private final String value;

  RecordFieldCalculationType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /** The constant of that value (or constant name), ignoring case. */
  public static RecordFieldCalculationType fromValue(String value) {
    for (RecordFieldCalculationType c : values()) {
      // Either form matches in any case, so "queryTime", "QUERY_TIME" and "querytime" all give
      // QUERY_TIME. equalsIgnoreCase returns false for null, so a null value matches nothing and
      // falls through to the exception.
      if (c.value.equalsIgnoreCase(value) || c.name().equalsIgnoreCase(value)) {
        return c;
      }
    }
    throw new IllegalArgumentException("No RecordFieldCalculationType for " + value);
  }
}
