/*
 * Turns a daily schedule, given as JSON text or as a parsed DailySchedule, into a Quartz
 * CronScheduleBuilder. The mapper first reduces the schedule to hour, minute and time zone fields.
 * The compiler then renders those fields into a cron expression bound to that time zone.
 */
package com.torneno.record.service.quartz.scheduling.cron;

import com.torneno.record.service.quartz.scheduling.DailySchedule;
import com.torneno.record.service.quartz.scheduling.cron.compilation.CronDataCompiler;
import com.torneno.record.service.quartz.scheduling.cron.compilation.mapping.DailyJsonToCronDataMapper;
import com.torneno.record.service.quartz.scheduling.cron.compilation.models.DailyCronData;

import org.quartz.CronScheduleBuilder;

public class ScheduleToCronCompiler {
    private final DailyJsonToCronDataMapper cronDataMapper;
    private final CronDataCompiler cronDataCompiler;

    public ScheduleToCronCompiler(
            DailyJsonToCronDataMapper cronDataMapper,
            CronDataCompiler cronDataCompiler
    ) {
        this.cronDataMapper = cronDataMapper;
        this.cronDataCompiler = cronDataCompiler;
    }

    /**
     * Parses the JSON first so that both overloads share one mapping and compilation path.
     */
    public CronScheduleBuilder toCron(String value) {
        DailySchedule scheduleTime = DailySchedule.fromJson(value);
        return toCron(scheduleTime);
    }

    public CronScheduleBuilder toCron(DailySchedule scheduleTime) {
        DailyCronData dailyCronData = cronDataMapper.mapToCronData(scheduleTime);
        return cronDataCompiler.compile(dailyCronData);
    }
}
