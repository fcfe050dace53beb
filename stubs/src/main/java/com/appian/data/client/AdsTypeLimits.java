// Replacement for the data service client.
package com.appian.data.client;

import java.sql.Timestamp;
import java.util.Date;

/** The range of dates and timestamps it stores. */
public final class AdsTypeLimits {
  public static final Date DATE_MIN_VALUE = new Date(Timestamp.valueOf("0001-01-01 00:00:00").getTime());
  public static final Date DATE_MAX_VALUE = new Date(Timestamp.valueOf("9999-12-31 00:00:00").getTime());
  public static final Timestamp TIMESTAMP_MIN_VALUE = Timestamp.valueOf("0001-01-01 00:00:00");
  public static final Timestamp TIMESTAMP_MAX_VALUE = Timestamp.valueOf("9999-12-31 23:59:59.999");

  private AdsTypeLimits() {
  }
}
