/*
 * Resolves the primary zone from settings on every call, with no caching, so a changed setting
 * takes effect on the next lookup.
 */
package com.torneno.globalization;

import com.torneno.common.config.SettingsFile;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * The site's primary time zone: the zone id set as conf.locale.primaryTimeZone (such as
 * "Europe/Paris"), or the server's default zone when none or no valid one is set.
 */
public class TimezoneLookupImpl implements TimezoneLookup {
  static final String SETTING = "conf.locale.primaryTimeZone";

  @Override
  public TimeZone getPrimaryTimeZone() {
    String zoneId = SettingsFile.get(SETTING);
    if (zoneId == null || zoneId.isEmpty()) {
      return TimeZone.getDefault();
    }
    try {
      // Going through ZoneId makes a bad id throw, instead of silently giving GMT as
      // TimeZone.getTimeZone(String) does.
      return TimeZone.getTimeZone(ZoneId.of(zoneId));
    } catch (DateTimeException e) {
      return TimeZone.getDefault();
    }
  }
}
