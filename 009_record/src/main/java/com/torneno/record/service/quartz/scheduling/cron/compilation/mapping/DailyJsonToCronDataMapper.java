/*
 * Converts a DailySchedule's twelve-hour time, repeat interval in minutes and time zone ID into
 * the fields of a Quartz cron expression. An interval of zero means once a day, whole hours up to
 * 24 step the hour field, and 1 to 59 minutes step the minute field.
 */
package com.torneno.record.service.quartz.scheduling.cron.compilation.mapping;

import com.torneno.record.service.quartz.scheduling.DailySchedule;
import com.torneno.record.service.quartz.scheduling.cron.compilation.models.DailyCronData;

import java.util.TimeZone;

import org.quartz.DateBuilder;

public class DailyJsonToCronDataMapper {
    public DailyCronData mapToCronData(DailySchedule scheduleTimeJson) {
        String hour = getHour(scheduleTimeJson);
        String minute = getMinute(scheduleTimeJson);
        TimeZone timeZone = getTimezone(scheduleTimeJson);
        return new DailyCronData(hour, minute, timeZone);
    }

    private String getHour(DailySchedule scheduleTimeJson) {
        int hour = scheduleTimeJson.getHour();
        int increment = scheduleTimeJson.getIntervalMinutes();
        String hourStr = "";
        if (isFullSync(increment)) {
            hourStr = formatHourStringForWhenScheduleIsDaily(scheduleTimeJson, hour);
        } else if (increment >= 60) {
            int incrementInHours = increment / 60;
            // Intervals of an hour or more must be whole hours and at most a day, so 90 is
            // rejected.
            if (increment % 60 != 0 || incrementInHours > 24) {
                throw new IllegalArgumentException("Schedule provided with invalid time increment");
            }
            if (incrementInHours == 24) {
                hourStr = formatHourStringForWhenScheduleIsDaily(scheduleTimeJson, hour);
            }
            else {
                int hourOfDay = Integer.parseInt(formatHourStringForWhenScheduleIsDaily(scheduleTimeJson, hour));
                // The start hour is the hour modulo the step, so the series still hits the
                // scheduled hour: 3 PM every 4 hours gives 15 % 4 = 3, and 3/4 fires at 3, 7, 11,
                // 15, 19 and 23.
                String startHour = String.valueOf(hourOfDay % incrementInHours);
                hourStr = startHour + "/" + incrementInHours;
            }
        } else {
            // Any other interval, including 1 to 59 minutes, fires every hour and leaves the
            // stepping to the minute field.
            hourStr = "*";
        }

        return hourStr;
    }

    private static boolean isFullSync(int increment) {
        return increment == 0;
    }

    private String getMinute(DailySchedule scheduleTimeJson) {
        int minute = Integer.parseInt(scheduleTimeJson.getMinute());
        int increment = scheduleTimeJson.getIntervalMinutes();
        DateBuilder.validateMinute(minute);
        String minuteStr = String.valueOf(minute);
        if (increment > 0 && increment < 60) {
            // The same modulo rule applies to minutes: minute 50 every 15 gives 50 % 15 = 5, and
            // 5/15 fires at 5, 20, 35 and 50.
            String startMinute = String.valueOf(minute % increment);
            minuteStr = startMinute + "/" + increment;
        }

        return minuteStr;
    }

    private String formatHourStringForWhenScheduleIsDaily(DailySchedule scheduleTimeJson, int hour) {
        String amPM = scheduleTimeJson.getAmPM();
        // 12 AM becomes 0, 12 PM stays 12 and 11 PM becomes 23; any amPM value other than exactly
        // "PM" counts as morning.
        hour %= 12;
        if ("PM".equals(amPM)) {
            hour += 12;
        }
        DateBuilder.validateHour(hour);
        return String.valueOf(hour);
    }

    private TimeZone getTimezone(DailySchedule scheduleTimeJson) {
        String timezoneID = scheduleTimeJson.getTimeZone();
        return TimeZone.getTimeZone(timezoneID);
    }
}
