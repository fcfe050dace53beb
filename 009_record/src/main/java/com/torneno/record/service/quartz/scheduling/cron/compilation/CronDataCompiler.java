/*
 * Renders mapped cron fields into a Quartz schedule builder, attaching the time zone separately
 * because the cron text has none.
 */
package com.torneno.record.service.quartz.scheduling.cron.compilation;

import com.torneno.record.service.quartz.scheduling.cron.compilation.models.DailyCronData;

import java.text.ParseException;

import org.quartz.CronScheduleBuilder;

public class CronDataCompiler {
    public CronScheduleBuilder compile(DailyCronData cronData) {
        try {
            return CronScheduleBuilder.cronScheduleNonvalidatedExpression(cronData.toString())
                    .inTimeZone(cronData.getTimeZone());
        } catch (ParseException e) {
            // Quartz's checked ParseException becomes an unchecked exception that shows the
            // offending expression.
            throw new RuntimeException("CronExpression '" + cronData + "' is invalid. Ensure the schedule options are all valid.", e);
        }
    }
}
