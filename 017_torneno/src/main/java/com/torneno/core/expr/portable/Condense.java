/*
 * Folds a list of types pairwise into the single type that all of them fit, skipping nulls,
 * widening numbers and user or group types, and falling back to variant.
 */
package com.torneno.core.expr.portable;

import java.util.List;

/** Finds the one type that values of several types can all be given. */
public final class Condense {
  private Condense() {}

  /**
   * The common type of the types, nulls aside: the type itself when all are the same; decimal for
   * integers mixed with decimals; user or group for users mixed with groups; for lists, the list
   * of their elements' common type. Any other mix gives variant (a list of variants for lists).
   * No types, or only nulls, give the null type.
   */
  public static Type<?> condenseType(List<? extends Type<?>> types) {
    Type<?> result = null;
    for (Type<?> t : types) {
      // Missing types and the null type take no part, so [INTEGER, NULL] condenses to INTEGER.
      if (t == null || t == Type.NULL) {
        continue;
      }
      // Each type is folded into the result so far: [INTEGER, DOUBLE, STRING] gives DOUBLE, then
      // VARIANT.
      result = result == null ? t : condense(result, t);
    }
    return result == null ? Type.NULL : result;
  }

  private static Type<?> condense(Type<?> a, Type<?> b) {
    if (a.equals(b)) {
      return a;
    }
    if (a.isListType() && b.isListType()) {
      // Lists condense by their elements: a list of integers with a list of decimals gives a list
      // of decimals, while a list of text with a list of integers gives the list of variants.
      Type<?> element = condense(a.typeOf(), b.typeOf());
      return element.isVariant() ? Type.LIST_OF_VARIANT : element.listOf();
    }
    // A list mixed with a scalar has no common list or scalar type.
    if (a.isListType() || b.isListType()) {
      return Type.VARIANT;
    }
    if (isNumber(a) && isNumber(b)) {
      // Integers mixed with decimals widen to decimal.
      return Type.DOUBLE;
    }
    if (isUserOrGroup(a) && isUserOrGroup(b)) {
      return Type.USER_OR_GROUP;
    }
    return Type.VARIANT;
  }

  private static boolean isNumber(Type<?> t) {
    return t == Type.INTEGER || t == Type.DOUBLE;
  }

  private static boolean isUserOrGroup(Type<?> t) {
    return t == Type.USERNAME || t == Type.GROUP || t == Type.USER_OR_GROUP;
  }
}
