/*
 * Keeps the Quartz job and triggers for each replicated record type in step with that type's
 * refresh schedule. syncQuartzTrigger creates a durable, recoverable ReplicaLoadJob on first use
 * with a default daily 3:00 trigger. It then either swaps in a cron trigger compiled from the
 * source's activated refresh schedule or unschedules every trigger of the job.
 * scheduleOneTimeTrigger adds a single-run trigger to a job that must already exist, and
 * cancelAnyPendingRetries removes such triggers whose attempt number is not 1. Quartz
 * SchedulerExceptions are rethrown as ScheduleManagerException.
 */
package com.torneno.record.service;

import com.torneno.globalization.TimezoneLookup;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.domain.SupportsReplicatedRecordType;
import com.torneno.record.service.quartz.Keys;
import com.torneno.record.service.quartz.LoggingTriggerListener;
import com.torneno.record.service.quartz.ReplicaLoadJob;
import com.torneno.record.service.quartz.scheduling.cron.ScheduleToCronCompiler;
import com.torneno.record.sources.RecordSource;
import com.torneno.record.sources.schedule.ReadOnlyRecordSourceRefreshSchedule;
import com.torneno.security.auth.SpringSecurityContext;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.EverythingMatcher;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * A class that manages the metadata stored in Quartz's datastore. In particular,
 * the creation of jobs, scheduling of triggers and deletion of jobs.
 */
public class ScheduleManagerImpl implements ScheduleManager {
    private static final Logger LOG = Logger.getLogger(ScheduleManagerImpl.class);
    /**
     * Hour of the default daily schedule, used together with MINUTE_OF_HOUR by
     * getDefaultCronSchedule, giving a run at 03:00 in the primary time zone.
     */
    static final int HOUR_OF_DAY = 3; //3am
    static final int MINUTE_OF_HOUR = 0;

    private Scheduler scheduler;
    private TimezoneLookup timezoneLookup;
    private SpringSecurityContext springSecurityContext;
    private ScheduleToCronCompiler scheduleToCronCompiler;
    private RecordsFeatureToggle featureToggles;

    public ScheduleManagerImpl(SchedulerFactoryBean schedulerFactoryBean,
                               TimezoneLookup timezoneLookup,
                               SpringSecurityContext springSecurityContext,
                               ScheduleToCronCompiler scheduleToCronCompiler,
                               RecordsFeatureToggle featureToggles) {
        // All jobs and triggers of this class go through this one Scheduler taken from the factory
        // bean.
        this.scheduler = schedulerFactoryBean.getScheduler();
        this.timezoneLookup = timezoneLookup;
        this.springSecurityContext = springSecurityContext;
        this.scheduleToCronCompiler = scheduleToCronCompiler;
        this.featureToggles = featureToggles;
        // The listener is attached during construction, so a failure here becomes a
        // RuntimeException and the object is never created.
        setUpScheduler();
    }

    private void setUpScheduler() {
        try {
            // EverythingMatcher attaches the logging listener to every trigger on this scheduler,
            // including triggers this class did not create.
            scheduler.getListenerManager().addTriggerListener(new LoggingTriggerListener("default"), EverythingMatcher.allTriggers());
        } catch (SchedulerException e) {
            throw new RuntimeException("Error setting up listener on scheduler", e);
        }
    }

    @Override
    public void deleteJob(SupportsReplicatedRecordType recordType) throws ScheduleManagerException {
        try {
            // The job is looked up before deleting so that a missing job is only logged at debug
            // level; Quartz's deleteJob also removes the job's triggers.
            JobDetail jobDetail = lookupJob(recordType);
            if (jobDetail != null) {
                scheduler.deleteJob(Keys.jobKey(recordType));
            } else {
                LOG.debug(getLogMessage(recordType, "JobDetail was null"));
            }
        } catch (SchedulerException e) {
            throw new ScheduleManagerException(e);
        }
    }

    public void syncQuartzTrigger(SupportsReplicatedRecordType recordType) throws ScheduleManagerException {
        RecordSource source = recordType.getSourceConfiguration();

        // Without a source there is nothing to schedule, so Quartz is left unchanged.
        if (source == null) {
            LOG.debug(getLogMessage(recordType, "Encountered a null RecordSource"));
            return;
        }

        try {
            JobDetail jobDetail = lookupJob(recordType);
            // On the first sync for a type the job is stored together with the default 03:00 daily
            // trigger. If another caller has just created it, scheduleJob throws
            // ObjectAlreadyExistsException and the rest of the method is skipped.
            if (jobDetail == null) {
                JobKey jobKey = Keys.jobKey(recordType);
                jobDetail = buildJob(recordType, jobKey);
                scheduler.scheduleJob(jobDetail, buildDefaultTrigger(recordType));
            }

            final JobKey jobKey = jobDetail.getKey();

            ReadOnlyRecordSourceRefreshSchedule refreshSchedule = source.getRefreshSchedule();

            // The recurring trigger uses the same trigger key as the default trigger, so with
            // replace set to true it overwrites the daily 03:00 trigger instead of adding a second
            // cron trigger.
            if (refreshSchedule != null && refreshSchedule.isActivated()) {
                // replace existing schedule with the given schedule
                scheduler.scheduleJob(jobDetail, Collections.singleton(buildRecurringTrigger(recordType)), true);
                LOG.debug(getLogMessage(recordType, "Job scheduled"));
            } else {
                // This branch also removes the default trigger scheduled just above and any
                // pending one-time triggers. On a first sync with no activated schedule, the job
                // therefore remains stored with no triggers, which storeDurably permits.
                if (scheduler.checkExists(jobKey)) {
                    // delete all triggers of the job
                    List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(jobKey);
                    for (Trigger trigger : triggersOfJob) {
                        scheduler.unscheduleJob(trigger.getKey());
                    }
                    LOG.debug(getLogMessage(recordType, "Job unscheduled"));
                }
            }
        } catch (ObjectAlreadyExistsException ex) {
            //If we are already creating the job just end the method call
            LOG.info("Quartz job for replicated record type: " + recordType.getId() + " already exists");
        } catch (SchedulerException e) {
            throw new ScheduleManagerException(e);
        }
    }

    /**
     * Cancel any pending retries of the job identified by jobKeyName and jobKeyGroup.
     * This will consider all scheduled triggers for the job excluding Cron triggers for
     * the current recurring schedule and any triggers with a 'triggerName' that matches 'currentTriggerName'.
     * @param jobKeyName: name of the job key that should be used to find the quartz job
     * @param jobKeyGroup: group of the job key that should be used to find the quartz job
     * @param currentTriggerName: name of the current trigger, do not unschedule this trigger
     */
    @Override
    public void cancelAnyPendingRetries(String jobKeyName, String jobKeyGroup, String currentTriggerName) throws ScheduleManagerException {
        try {
            List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(JobKey.jobKey(jobKeyName, jobKeyGroup));
            for (Trigger trigger : triggersOfJob) {
                String triggerName = trigger.getKey().getName();
                LOG.info(String.format("Processing Trigger (%s)", triggerName));

                // Skip over the current trigger and the CRON trigger
                if (triggerName.equals(currentTriggerName) || trigger instanceof CronTrigger) {
                    continue;
                }

                try {
                    // Only the trigger's own data map is read. scheduleOneTimeTrigger stores
                    // attemptNumber as a string, which getIntValue parses. A trigger without the
                    // key throws here and is only logged by the inner catch.
                    int attemptNumber = trigger.getJobDataMap().getIntValue("attemptNumber");
                    // Attempt 1 is the first try and is kept, while any other number is a retry.
                    // For example, a trigger with attemptNumber "2" is unscheduled and one with
                    // "1" is left alone.
                    if (attemptNumber != 1) {
                        boolean success = scheduler.unscheduleJob(trigger.getKey());
                        LOG.info(String.format("Trigger (%s) unschedule succeeded?: %s", triggerName, success));
                    } else {
                        LOG.info(String.format("Trigger (%s) is not a retry", triggerName));
                    }
                } catch (Exception e) {
                    // The per-trigger catch lets one bad trigger be logged without stopping the
                    // loop over the remaining triggers.
                    LOG.info(String.format("Exception while trying to unschedule trigger (%s): %s", triggerName, e));
                }
            }
        } catch (SchedulerException e) {
            throw new ScheduleManagerException(e);
        }
    }

    @Override
    public String scheduleOneTimeTrigger(SupportsReplicatedRecordType recordType, ReplicaLoadCause cause, Date startTime, Integer attemptNumber) throws ScheduleManagerException {
        // Scheduled loads have no initiating user, so initiatorUuid stays null. Every other cause
        // records the current user's UUID.
        String initiatorUuid = cause == ReplicaLoadCause.SCHEDULED ? null : springSecurityContext.getCurrentUserUuid();

        try {
            JobKey jobKey = Keys.jobKey(recordType);
            JobDetail jobDetail = lookupJob(recordType);

            if (jobDetail == null) {
                // This is an unchecked RuntimeException rather than ScheduleManagerException, so
                // syncQuartzTrigger must already have created the job.
                throw new RuntimeException("No JobDetail exists for the given recordType");
            }

            // If this key matches a trigger that is still pending, scheduleJob fails with
            // ObjectAlreadyExistsException, which is rethrown as ScheduleManagerException.
            TriggerKey key = Keys.nonRecurringTriggerKey(recordType);
            SimpleTrigger trigger = (SimpleTrigger) TriggerBuilder.newTrigger()
                    .withIdentity(key)
                    .forJob(jobKey)
                    .usingJobData("cause", cause.toString())
                    .usingJobData("initiatorUuid", initiatorUuid)
                    .usingJobData("attemptNumber", attemptNumber.toString())
                    .startAt(startTime)
                    .build();

            scheduler.scheduleJob(trigger);
            LOG.debug(getLogMessage(recordType, String.format("One-time job scheduled with startTime: %s", startTime.toString())));

            // The returned name is the value cancelAnyPendingRetries compares against
            // currentTriggerName.
            return trigger.getKey().getName();
        } catch (SchedulerException e) {
            throw new ScheduleManagerException(e);
        }
    }

    /**
     * Does a Quartz schedule exist for the specified record type.
     * This checks whether a job for the record type has yet been created.
     *
     * @throws ScheduleManagerException If there is an exception while checking if the schedule already exists
     */
    public boolean doesScheduleExist(SupportsReplicatedRecordType recordType) throws ScheduleManagerException {
        try {
            JobKey jobKey = Keys.jobKey(recordType);
            return scheduler.checkExists(jobKey);
        } catch (SchedulerException e) {
            throw new ScheduleManagerException(e);
        }
    }

    private JobDetail lookupJob(SupportsReplicatedRecordType recordType) throws SchedulerException {
        return scheduler.getJobDetail(Keys.jobKey(recordType));
    }

    private JobDetail buildJob(SupportsReplicatedRecordType recordType, JobKey jobKey) {
        // storeDurably keeps the job stored when it has no triggers, and requestRecovery asks
        // Quartz to re-run it if the scheduler stops mid-execution. The job-level attemptNumber of
        // "1" is the default, which trigger data overrides in Quartz's merged job data map.
        return JobBuilder.newJob(ReplicaLoadJob.class)
                .storeDurably()
                .requestRecovery()
                .withIdentity(jobKey)
                .usingJobData("recordTypeUuid", recordType.getUuid())
                .usingJobData("attemptNumber", "1")
                .build();
    }

    private CronTrigger buildDefaultTrigger(SupportsReplicatedRecordType recordType) {
        return buildRecurringTrigger(recordType, true);
    }

    private CronTrigger buildRecurringTrigger(SupportsReplicatedRecordType recordType) {
        return buildRecurringTrigger(recordType, false);
    }

    /**
     * The default and compiled variants share one trigger key, which is what lets
     * syncQuartzTrigger replace one with the other.
     */
    private CronTrigger buildRecurringTrigger(SupportsReplicatedRecordType recordType, boolean shouldUseDefaultSchedule) {
        JobKey jobKey = Keys.jobKey(recordType);

        return TriggerBuilder.newTrigger()
                .withIdentity(Keys.triggerKey(recordType))
                .forJob(jobKey)
                .withSchedule(getCronSchedule(recordType, shouldUseDefaultSchedule))
                .usingJobData("cause", ReplicaLoadCause.SCHEDULED.toString())
                .build();
    }

    private CronScheduleBuilder getCronSchedule(SupportsReplicatedRecordType recordType, boolean shouldUseDefaultSchedule) {
        if (shouldUseDefaultSchedule) {
            return getDefaultCronSchedule();
        }

        // This is reached only from syncQuartzTrigger's activated-schedule branch, where the
        // source and refresh schedule have already been checked for null.
        ReadOnlyRecordSourceRefreshSchedule refreshSchedule = recordType.getSourceConfiguration().getRefreshSchedule();
        String jsonString = refreshSchedule.getValue();
        return scheduleToCronCompiler.toCron(jsonString);
    }

    private CronScheduleBuilder getDefaultCronSchedule() {
        // Builds the equivalent of the cron expression "0 0 3 ? * *", a daily run at 03:00,
        // evaluated in the primary time zone rather than the server's.
        return CronScheduleBuilder.dailyAtHourAndMinute(HOUR_OF_DAY, MINUTE_OF_HOUR).inTimeZone(timezoneLookup.getPrimaryTimeZone());
    }

    private String getLogMessage(SupportsReplicatedRecordType recordType, String message) {
        return getLogMessagePrefix(recordType) + " " + message;
    }

    private String getLogMessagePrefix(SupportsReplicatedRecordType recordType) {
        // Because of this null guard, log messages can be built even when no record type is
        // available.
        if (null == recordType) return "[Null RecordType]";
        return String.format("[RecordType name: %s, id: %d, uuid: %s]", recordType.getName(), recordType.getId(), recordType.getUuid());
    }
}
