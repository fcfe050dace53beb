/*
 * Holds a record source's refresh schedule as fields that Gson reads from the stored JSON text.
 * fromJson rejects text that does not parse or that has no minute, so forToday can always parse
 * it. forToday turns the 12-hour start time and the zone into today's start time. equals, hashCode
 * and toString cover all five fields, and toString writes the same JSON form back.
 */
package com.torneno.record.service.quartz.scheduling;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A record source's refresh schedule, read from its JSON value, e.g.
 * {@code {"hour":3,"minute":"00","amPM":"AM","intervalMinutes":0,"timeZone":"America/New_York"}}:
 * a 12-hour start time, the time zone, and the minutes between runs (0 for once a day).
 */
public final class DailySchedule {
  /**
   * One Gson instance is shared by all schedules, which works because Gson keeps no per-call
   * state.
   */
  private static final Gson GSON = new Gson();

  private int hour;
  private String minute;
  private String amPM;
  private int intervalMinutes;
  private String timeZone;

  /**
   * Gson uses this constructor when reading, so any field missing from the JSON keeps its default:
   * 0 for the ints and null for the strings.
   */
  private DailySchedule() {
  }

  public DailySchedule(int hour, String minute, String amPM, int intervalMinutes, String timeZone) {
    this.hour = hour;
    this.minute = minute;
    this.amPM = amPM;
    this.intervalMinutes = intervalMinutes;
    this.timeZone = timeZone;
  }

  /**
   * @throws IllegalArgumentException if the text is not a schedule
   */
  public static DailySchedule fromJson(String json) {
    DailySchedule schedule;
    try {
      // Gson gives null rather than throwing for empty text, which the null check below catches.
      schedule = GSON.fromJson(json, DailySchedule.class);
    } catch (JsonParseException e) {
      throw new IllegalArgumentException("Invalid schedule: " + json, e);
    }
    // The minute is the only field checked, because forToday parses it. A missing hour reads as 0,
    // which works out to 12 o'clock.
    if (schedule == null || schedule.minute == null) {
      throw new IllegalArgumentException("Invalid schedule: " + json);
    }
    return schedule;
  }

  /** The hour on the 12-hour clock (12 is midnight or noon). */
  public int getHour() {
    return hour;
  }

  public String getMinute() {
    return minute;
  }

  /** "AM" or "PM". */
  public String getAmPM() {
    return amPM;
  }

  public int getIntervalMinutes() {
    return intervalMinutes;
  }

  /** The time zone id; an unknown or missing id means GMT. */
  public String getTimeZone() {
    return timeZone;
  }

  /** The hour on the 24-hour clock. */
  public int getHourOfDay() {
    // For example, 12 AM gives 0, 12 PM gives 12, and 3 PM gives 15. Any amPM other than exactly
    // "PM", including null or "pm", counts as AM.
    return hour % 12 + ("PM".equals(amPM) ? 12 : 0);
  }

  /** Today's start time in the schedule's time zone. */
  public ZonedDateTime forToday() {
    // TimeZone.getTimeZone returns GMT for an id it does not know, so only a null id needs its own
    // fallback.
    ZoneId zone = TimeZone.getTimeZone(timeZone == null ? "GMT" : timeZone).toZoneId();
    // A minute such as "00" parses to 0. Text that is not a number throws NumberFormatException.
    LocalTime time = LocalTime.of(getHourOfDay(), Integer.parseInt(minute));
    // This keeps today's date in the zone and sets seconds and nanos to zero, so the result can
    // already be in the past.
    return ZonedDateTime.now(zone).with(time);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DailySchedule)) {
      return false;
    }
    DailySchedule that = (DailySchedule) o;
    return hour == that.hour && intervalMinutes == that.intervalMinutes && Objects.equals(minute, that.minute)
        && Objects.equals(amPM, that.amPM) && Objects.equals(timeZone, that.timeZone);
  }

  @Override
  public int hashCode() {
    return Objects.hash(hour, minute, amPM, intervalMinutes, timeZone);
  }

  @Override
  public String toString() {
    // This gives the same JSON form that fromJson reads.
    return GSON.toJson(this);
  }
}
