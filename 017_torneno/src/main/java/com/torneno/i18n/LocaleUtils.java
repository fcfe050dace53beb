/*
 * Reads a web user's locale from an HTTP session attribute.
 */
package com.torneno.i18n;

import java.util.Locale;

import javax.servlet.http.HttpSession;

/** The locale of a web user. */
public final class LocaleUtils {
  /** The session attribute that holds the user's Locale. */
  public static final String LOCALE_ATTRIBUTE = LocaleUtils.class.getName() + ".locale";

  private LocaleUtils() {
  }

  /** The locale stored in the session, or US English when none is. */
  public static Locale getCurrentLocale(HttpSession session) {
    Object locale = session == null ? null : session.getAttribute(LOCALE_ATTRIBUTE);
    // A null session, a missing attribute and a value of another type all give Locale.US.
    return locale instanceof Locale ? (Locale) locale : Locale.US;
  }
}
