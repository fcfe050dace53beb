/*
 * Base for conversions between types, plus static helpers that turn stored numeric dates, times
 * and timestamps into java.sql objects. The boxed helpers pass null through unchanged.
 */
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.services.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * A conversion between two types that the plain storage casts do not cover; subclasses give it.
 * The static helpers turn stored dates (days since 1970-01-01), times (milliseconds since
 * midnight) and timestamps (milliseconds since the epoch) into their java.sql objects.
 */
public abstract class Cast {
  /** The value, of type from, converted to the storage form of type to. */
  public abstract <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException;

  public static java.sql.Date toJavaDate(Integer days) {
    // LocalDate.ofEpochDay counts from 1970-01-01, so 0 gives 1970-01-01 and 365 gives 1971-01-01.
    return days == null ? null : java.sql.Date.valueOf(LocalDate.ofEpochDay(days));
  }

  public static java.sql.Time toJavaTime(Integer millisOfDay) {
    // Multiplies in long arithmetic to get nanoseconds, so the product cannot overflow int;
    // 3,600,000 ms becomes 01:00:00. LocalTime rejects values of a full day or more.
    return millisOfDay == null ? null : java.sql.Time.valueOf(LocalTime.ofNanoOfDay(millisOfDay.longValue() * 1_000_000));
  }

  public static java.sql.Timestamp toTimestamp(double epochMillis) {
    // The cast truncates toward zero, so 1500.9 becomes 1500 ms after the epoch.
    return new java.sql.Timestamp((long) epochMillis);
  }

  public static java.sql.Timestamp toTimestamp(Double epochMillis) {
    // A null boxed value gives null; any other value takes the primitive path.
    return epochMillis == null ? null : toTimestamp(epochMillis.doubleValue());
  }
}
