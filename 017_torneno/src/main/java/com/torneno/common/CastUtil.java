/*
 * The cast is not checked here, so a wrong target type shows up later as a ClassCastException
 * where the value is used.
 */
package com.torneno.common;

/** Unchecked casts in one place, e.g. a raw List of a Hibernate query to its element type. */
public final class CastUtil {
  private CastUtil() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T cast(Object value) {
    return (T) value;
  }
}
