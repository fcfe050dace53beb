/*
 * Hands every caller the same shared JSON context, which uses Locale.ROOT.
 */
package com.torneno.core.expr.portable;

import java.util.Locale;

/** Gives the JSON context that values are written with. */
public final class JsonContextHelper {
  private static final JsonContext DEFAULT = new JsonContext(Locale.ROOT);

  private JsonContextHelper() {}

  public static JsonContext getJsonContext() {
    return DEFAULT;
  }
}
