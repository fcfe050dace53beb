/*
 * Holds keyword strings for match-style custom field definitions; the private constructor prevents
 * instances.
 */
package com.torneno.record.customfields;

public final class CustomFieldMatchUtils {
  public static final String MATCH_VALUE_KEYWORD = "value";
  public static final String DEFAULT_VALUE_KEYWORD = "default";

  public static final String WHEN_TRUE_KEYWORD = "whentrue";
  public static final String THEN_KEYWORD = "then";

  public static final String WHEN_EQUALS_KEYWORD = "equals";

  private CustomFieldMatchUtils() {
  }
}
