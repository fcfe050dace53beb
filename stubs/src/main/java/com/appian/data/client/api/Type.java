// Replacement for the data service client.
package com.appian.data.client.api;

import java.util.Date;

/** The column types of a table. */
public enum Type {
  Boolean, Integer, Double, String, Date, Time, Timestamp;

  /** Whether a value can be stored in a column of this type. */
  public boolean accepts(Object v) {
    switch (this) {
      case Boolean: return v instanceof java.lang.Boolean || v instanceof Number;
      case Integer: return v instanceof Number && !(v instanceof java.lang.Double || v instanceof Float);
      case Double: return v instanceof Number;
      case String: return v instanceof CharSequence;
      default: return v instanceof Date || v instanceof java.time.temporal.Temporal || v instanceof Number;
    }
  }
}
