/*
 * Provides text checks in which null and the empty text count as equal.
 */
package com.torneno.core.expr.portable.string;

import java.util.Objects;

/** Text helpers that treat null and the empty text alike. */
public final class Strings {
  private Strings() {}

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** True when both texts are equal, counting null and "" as the same. */
  public static boolean equalsIgnoreEmpty(String a, String b) {
    // For example, (null, "") gives true, ("a", null) gives false and ("a", "a") gives true.
    return isNullOrEmpty(a) ? isNullOrEmpty(b) : Objects.equals(a, b);
  }
}
