/*
 * Holds a locale and a time zone that are fixed at construction and never null.
 */
package com.torneno.core.expr.portable.common;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/** A session with a fixed locale and time zone. */
public class SessionImpl implements Session, Serializable {
  private static final long serialVersionUID = 1L;
  private final Locale locale;
  private final TimeZone timeZone;

  public SessionImpl(Locale locale, TimeZone timeZone) {
    // Nulls are rejected here, with the parameter name as the message, so the getters can never
    // return null.
    this.locale = Objects.requireNonNull(locale, "locale");
    this.timeZone = Objects.requireNonNull(timeZone, "timeZone");
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public TimeZone getTimeZone() {
    // TimeZone is mutable, so each caller gets a clone and cannot change the zone that this
    // session reports.
    return (TimeZone) timeZone.clone();
  }

  @Override
  public String toString() {
    return "Session[" + locale + ", " + timeZone.getID() + "]";
  }
}
