/*
 * Holds the mapped hour and minute strings and the time zone; only the strings enter the cron
 * text.
 */
package com.torneno.record.service.quartz.scheduling.cron.compilation.models;

import java.util.TimeZone;

public class DailyCronData {
    private final String hour;
    private final String minute;
    private final TimeZone timeZone;

    public DailyCronData(
            String hour,
            String minute,
            TimeZone timeZone
    ) {
        this.hour = hour;
        this.minute = minute;
        this.timeZone = timeZone;
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public String toString() {
        // Seconds are fixed at 0, day-of-month is ?, and month and weekday are *, so the schedule
        // fires daily, for example 0 5/15 * ? * *.
        return "0 " + getMinute() + " " + getHour() + " ? * *";
    }
}
