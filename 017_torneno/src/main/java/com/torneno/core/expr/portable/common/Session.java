/*
 * Exposes the locale and time zone that an evaluation reads and formats values with.
 */
package com.torneno.core.expr.portable.common;

import java.util.Locale;
import java.util.TimeZone;

/** The session that an evaluation runs in: the locale and time zone that values are read and shown in. */
public interface Session {
  Locale getLocale();

  TimeZone getTimeZone();
}
