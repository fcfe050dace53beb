/*
 * Narrows the expression engine's session to the two values used for display: a locale and a time
 * zone.
 */
package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The locale and time zone in which values are shown to the current user. It is also the session
 * that expressions are evaluated in.
 */
public interface Session extends com.torneno.core.expr.portable.common.Session {
  Locale getLocale();

  TimeZone getTimeZone();
}
