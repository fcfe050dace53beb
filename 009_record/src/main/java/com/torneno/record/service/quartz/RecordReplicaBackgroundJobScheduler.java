/*
 * Registers the recurring replica reaper job with the scheduler from the given factory.
 */
package com.torneno.record.service.quartz;

import java.util.Set;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

public class RecordReplicaBackgroundJobScheduler {

    private final SchedulerFactoryBean reaperSchedulerFactory;

    public RecordReplicaBackgroundJobScheduler(
            SchedulerFactoryBean reaperSchedulerFactory) {
        this.reaperSchedulerFactory = reaperSchedulerFactory;
    }

    /**
     * Stores maxReplicaLoadDuration as a string under maxLoadDurationHours and fires every
     * reaperIntervalMinutes minutes with no end; 15 gives one run per quarter hour.
     */
    public void createReaperJob(
            int reaperIntervalMinutes,
            int maxReplicaLoadDuration) throws Exception {
        Scheduler scheduler = reaperSchedulerFactory.getScheduler();

        // storeDurably keeps the job stored even when no trigger points at it.
        JobDetail jobDetail = JobBuilder.newJob(ReplicaReaperJob.class)
                .storeDurably()
                .withIdentity(Keys.reaperJobKey())
                .usingJobData("maxLoadDurationHours", Integer.toString(maxReplicaLoadDuration))
                .build();

        SimpleTrigger trigger = (SimpleTrigger) TriggerBuilder.newTrigger()
                .withIdentity(Keys.reaperTriggerKey())
                .withSchedule(SimpleScheduleBuilder.repeatMinutelyForever(reaperIntervalMinutes))
                .build();

        // With replace set to true, an existing job and trigger under the same keys are
        // overwritten, so calling this again updates the interval and duration instead of failing.
        scheduler.scheduleJob(jobDetail, Set.of(trigger), true);
    }
}
