/*
 * Declares a no-argument lookup that returns the primary TimeZone.
 */
package com.torneno.globalization;

import java.util.TimeZone;

public interface TimezoneLookup {
  TimeZone getPrimaryTimeZone();
}
