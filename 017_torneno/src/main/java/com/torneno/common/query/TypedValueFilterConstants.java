/*
 * Recognises a query filter written as a dictionary by the keys it carries.
 */
package com.torneno.common.query;

import com.torneno.core.data.Dictionary;

/**
 * The shape of a query filter held as a dictionary.
 */
public final class TypedValueFilterConstants {
  private static final String FIELD = "field";
  private static final String OPERATOR = "operator";

  private TypedValueFilterConstants() {
  }

  /** Whether the dictionary is a filter: it names a field and an operator. */
  public static boolean isDictionaryAFilter(Dictionary dictionary) {
    // Only the presence of the keys is checked, not their values; null values still count, and so
    // do extra keys.
    return dictionary != null && dictionary.containsKey(FIELD) && dictionary.containsKey(OPERATOR);
  }
}
