/*
 * Holds the Integer codes for sort order: 0 for ascending and 1 for descending.
 */
package com.torneno.suiteapi.common;

/** Constants shared by the platform's service calls. */
public final class Constants {
  /** Sort orders of paged service results. */
  public static final Integer SORT_ORDER_ASCENDING = 0;
  public static final Integer SORT_ORDER_DESCENDING = 1;

  private Constants() {
  }
}
