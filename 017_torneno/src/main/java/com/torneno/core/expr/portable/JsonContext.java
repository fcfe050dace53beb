/*
 * Holds the locale that formatted texts use when values are written to JSON; a null locale becomes
 * Locale.ROOT, so getLocale never returns null.
 */
package com.torneno.core.expr.portable;

import java.util.Locale;

/** The settings that values are written to JSON with: the locale of texts that are formatted. */
public class JsonContext {
  private final Locale locale;

  public JsonContext(Locale locale) {
    this.locale = locale == null ? Locale.ROOT : locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
