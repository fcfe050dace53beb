/*
 * Fills {0}, {1} and similar placeholders with java.text.MessageFormat for one locale, which is
 * Locale.US when none is given.
 */
package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;

/** Formats message templates ({0}, {1} ...) for one locale. */
public class LocaleFormatter {
  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale == null ? Locale.US : locale;
  }

  public Locale getLocale() {
    return locale;
  }

  /** Numbers are written as they are (an id 12345 stays "12345"); dates in the locale's format. */
  public String format(String template, Object... args) {
    // Works on a clone, so the caller's array keeps its Number objects.
    Object[] values = args == null ? new Object[0] : args.clone();
    for (int i = 0; i < values.length; i++) {
      if (values[i] instanceof Number) {
        // MessageFormat would group digits by locale, printing 12345 as "12,345" in Locale.US. As
        // a string it stays "12345".
        values[i] = values[i].toString();
      }
    }
    return new MessageFormat(template, locale).format(values);
  }
}
