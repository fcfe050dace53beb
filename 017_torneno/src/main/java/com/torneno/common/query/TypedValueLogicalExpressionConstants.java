/*
 * Recognises a logical expression written as a dictionary by its keys.
 */
package com.torneno.common.query;

import com.torneno.core.data.Dictionary;

/**
 * The shape of a logical expression held as a dictionary.
 */
public final class TypedValueLogicalExpressionConstants {
  private static final String OPERATOR = "operator";
  private static final String CONDITIONS = "conditions";

  private TypedValueLogicalExpressionConstants() {
  }

  /** Whether the dictionary is a logical expression: it has an operator and conditions. */
  public static boolean isDictionaryALogicalExpression(Dictionary dictionary) {
    // A dictionary that is also a filter, with field, operator and conditions, passes this test as
    // well; callers choose which test to run first.
    return dictionary != null && dictionary.containsKey(OPERATOR) && dictionary.containsKey(CONDITIONS);
  }
}
