/*
 * Manages Quartz jobs and triggers for record-type replica syncs, keeping full syncs and
 * incremental syncs on two separate schedulers. Each record type gets one durable job per sync
 * type, keyed by Keys.jobKey. A recurring cron trigger drives it from the source's refresh
 * schedule, and one-time triggers cover manual loads, retries and recoveries. Recurring setup must
 * run before any one-time trigger, because the one-time path fails when the job does not yet
 * exist. Deleting a job through deleteFullSyncJob or deleteIncrementalSyncJob removes it and its
 * triggers from the matching scheduler.
 */
package com.torneno.record.service.quartz.scheduling;

import com.torneno.features.FeatureToggleClient;
import com.torneno.globalization.TimezoneLookup;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.AllowedLoggingString;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ScheduleManager;
import com.torneno.record.service.ScheduleManagerException;
import com.torneno.record.service.quartz.Keys;
import com.torneno.record.service.quartz.LoggingTriggerListener;
import com.torneno.record.service.quartz.SyncType;
import com.torneno.record.service.quartz.scheduling.cron.ScheduleToCronCompiler;
import com.torneno.record.sources.schedule.ReadOnlyRecordSourceRefreshSchedule;
import com.torneno.security.auth.SpringSecurityContext;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.EverythingMatcher;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

public class ScheduleManagerImpl implements ScheduleManager {

  private static final LoggerProvider LOG = LoggerProvider.get(ScheduleManagerImpl.class);

  /**
   * Default cron time when no custom schedule is used: daily at 03:00 in the primary time zone
   * from TimezoneLookup.
   */
  private static final int HOUR_OF_DAY = 3;
  private static final int MINUTE_OF_HOUR = 0;

  /**
   * Built from the bulk factory bean; every FULL job, trigger, retry and recovery lives here.
   */
  private final Scheduler fullSyncScheduler;
  private final Scheduler incrementalSyncScheduler;
  private final TimezoneLookup timezoneLookup;
  private final SpringSecurityContext springSecurityContext;
  private final ScheduleToCronCompiler scheduleToCronCompiler;
  private final FeatureToggleClient featureToggleClient;

  public ScheduleManagerImpl(
      SchedulerFactoryBean bulkSyncSchedulerFactoryBean,
      SchedulerFactoryBean incrementalSyncSchedulerFactoryBean,
      TimezoneLookup timezoneLookup,
      SpringSecurityContext springSecurityContext,
      ScheduleToCronCompiler scheduleToCronCompiler,
      FeatureToggleClient featureToggleClient) {
    this.fullSyncScheduler = bulkSyncSchedulerFactoryBean.getScheduler();
    this.incrementalSyncScheduler = incrementalSyncSchedulerFactoryBean.getScheduler();
    this.timezoneLookup = timezoneLookup;
    this.springSecurityContext = springSecurityContext;
    this.scheduleToCronCompiler = scheduleToCronCompiler;
    this.featureToggleClient = featureToggleClient;
    // Registers the listeners as soon as the schedulers are obtained, so they see all triggers
    // scheduled afterwards.
    setUpSchedulers();
  }

  private void setUpSchedulers() {
    try {
      fullSyncScheduler
          .getListenerManager()
          .addTriggerListener(
              new LoggingTriggerListener("default", this.featureToggleClient),
              EverythingMatcher.allTriggers());
      incrementalSyncScheduler
          .getListenerManager()
          .addTriggerListener(
              new LoggingTriggerListener("default", this.featureToggleClient),
              EverythingMatcher.allTriggers());
    } catch (SchedulerException e) {
      // A listener failure is rethrown unchecked, so construction itself fails.
      throw new RuntimeException("Error setting up listener on scheduler", e);
    }
  }

  @Override
  public void deleteFullSyncJob(SupportsReadOnlyReplicatedRecordType recordType)
      throws ScheduleManagerException {
    deleteJob(recordType, SyncType.FULL, fullSyncScheduler);
  }

  private void deleteJob(
      SupportsReadOnlyReplicatedRecordType recordType, SyncType syncType, Scheduler scheduler)
      throws ScheduleManagerException {
    try {
      // Looking the job up first lets an absent job be logged at debug level and otherwise
      // ignored. Quartz deleteJob also removes every trigger attached to the job.
      JobDetail jobDetail = lookupJob(scheduler, recordType, syncType);
      if (jobDetail != null) {
        scheduler.deleteJob(Keys.jobKey(recordType, syncType));
      } else {
        LOG.nonSensitive().debug(LoggingString.NULL_JOB_DETAIL, recordType.getUuid());
      }
    } catch (SchedulerException se) {
      throw new ScheduleManagerException(se);
    }
  }

  @Override
  public void deleteIncrementalSyncJob(SupportsReadOnlyReplicatedRecordType recordType)
      throws ScheduleManagerException {
    deleteJob(recordType, SyncType.INCREMENTAL, incrementalSyncScheduler);
  }

  public void updateRecurringJobs(SupportsReadOnlyReplicatedRecordType recordType)
      throws ScheduleManagerException {
    // The full sync runs first; if it throws, the incremental update is skipped.
    updateRecurringFullSyncJob(recordType);
    updateRecurringIncrementalSyncJob(recordType);
  }

  @Override
  public void updateRecurringFullSyncJob(SupportsReadOnlyReplicatedRecordType recordType)
      throws ScheduleManagerException {
    updateRecurringJobFromRecordType(recordType, SyncType.FULL, fullSyncScheduler);
  }

  @Override
  public void updateRecurringIncrementalSyncJob(SupportsReadOnlyReplicatedRecordType recordType)
      throws ScheduleManagerException {
    // When the toggle is off this is a no-op, leaving any existing incremental job and triggers as
    // they are.
    if (featureToggleClient.isFeatureEnabled("ae.scale-up-sync.incrementalSync.enabled")) {
      updateRecurringJobFromRecordType(recordType, SyncType.INCREMENTAL, incrementalSyncScheduler);
    }
  }

  private void updateRecurringJobFromRecordType(
      SupportsReadOnlyReplicatedRecordType recordType, SyncType syncType, Scheduler scheduler)
      throws ScheduleManagerException {
    // Without a source configuration nothing is created or unscheduled; the call only logs and
    // returns.
    if (recordType.getSourceConfiguration() == null) {
      LOG.nonSensitive().debug(LoggingString.NULL_RECORD_SOURCE, recordType.getUuid());
      return;
    }

    try {
      JobDetail jobDetail = getOrCreateAndGetJobDetail(recordType, syncType, scheduler);
      JobKey jobKey = jobDetail.getKey();

      ReadOnlyRecordSourceRefreshSchedule refreshSchedule = syncType.getRefreshSchedule(recordType);
      scheduleRecurringJob(recordType, refreshSchedule, jobKey, jobDetail, syncType, scheduler);
    } catch (ObjectAlreadyExistsException ex) {
      LOG.nonSensitive().error(LoggingString.JOB_ALREADY_EXISTS, recordType.getUuid());
    } catch (SchedulerException e) {
      throw new ScheduleManagerException(e);
    }
  }

  private JobDetail getOrCreateAndGetJobDetail(
      SupportsReadOnlyReplicatedRecordType recordType, SyncType syncType, Scheduler scheduler)
      throws SchedulerException {
    JobDetail jobDetail = lookupJob(scheduler, recordType, syncType);
    // A new job is stored together with the default daily trigger, so it starts with a schedule
    // even if the refresh schedule is inactive; scheduleRecurringJob then replaces or removes that
    // trigger.
    if (jobDetail == null) {
      JobKey jobKey = Keys.jobKey(recordType, syncType);
      jobDetail = buildJob(recordType, jobKey, syncType);
      scheduler.scheduleJob(jobDetail, buildDefaultTrigger(recordType, syncType));
    }
    return jobDetail;
  }

  private void scheduleRecurringJob(
      SupportsReadOnlyReplicatedRecordType recordType,
      ReadOnlyRecordSourceRefreshSchedule refreshSchedule,
      JobKey jobKey,
      JobDetail jobDetail,
      SyncType syncType,
      Scheduler scheduler)
      throws SchedulerException {
    if (refreshSchedule != null && refreshSchedule.isActivated()) {
      // Replace is true and the recurring trigger uses the same Keys.triggerKey as the default
      // trigger, so it overwrites the default trigger and the stored job instead of raising an
      // already-exists error.
      scheduler.scheduleJob(jobDetail, Set.of(buildRecurringTrigger(recordType, syncType)), true);
      LOG.nonSensitive().debug(LoggingString.JOB_SCHEDULED, recordType.getUuid());

    } else {
      // An inactive or missing schedule removes every trigger of the job, including pending
      // one-time ones. The job is durable, so it stays stored with no triggers and
      // doesScheduleExist still returns true for it.
      if (scheduler.checkExists(jobKey)) {
        List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(jobKey);
        for (Trigger trigger : triggersOfJob) {
          scheduler.unscheduleJob(trigger.getKey());
        }
        LOG.nonSensitive().debug(LoggingString.JOB_UNSCHEDULED, recordType.getUuid());
      }
    }
  }

  /**
   * Runs on the full-sync scheduler only. It removes the one-time triggers still pending for a
   * job, such as retries and recoveries, while keeping the trigger now firing and every cron
   * trigger.
   */
  public void cancelPendingRetriesAndRecoveries(
      String jobKeyName, String jobKeyGroup, String currentTriggerName)
      throws ScheduleManagerException {

    try {
      List<? extends Trigger> triggersOfJob =
          fullSyncScheduler.getTriggersOfJob(JobKey.jobKey(jobKeyName, jobKeyGroup));
      for (Trigger trigger : triggersOfJob) {
        String triggerName = trigger.getKey().getName();
        if (LOG.isDebugEnabled()) {
          LOG.sensitive().debug("Processing Trigger (%s)".formatted(triggerName));
        }

        if (triggerName.equals(currentTriggerName) || trigger instanceof CronTrigger) {
          continue;
        }

        try {
          // A trigger at attempt 1 whose cause is not RECOVERY_SYNC is a first attempt and is
          // kept. A trigger at attempt 2 or later, or a recovery trigger even at attempt 1, is
          // unscheduled. The attempt number is stored as a string by scheduleOneTimeTrigger.
          if (trigger.getJobDataMap().getIntValue("attemptNumber") == 1
              && !ReplicaLoadCause.RECOVERY_SYNC
                  .getCauseText()
                  .equals(trigger.getJobDataMap().getString("cause"))) {
            if (LOG.isDebugEnabled()) {
              LOG.sensitive()
                  .debug("Trigger (%s) is not a retry or recovery".formatted(triggerName));
            }
            continue;
          }
          boolean success = fullSyncScheduler.unscheduleJob(trigger.getKey());
          if (LOG.isDebugEnabled()) {
            LOG.sensitive()
                .debug("Trigger (%s) unschedule succeeded?: %s".formatted(triggerName, success));
          }
        } catch (Exception e) {
          LOG.sensitive().error("Exception while trying to unschedule trigger (%s)".formatted(trigger), e);
        }
      }
    } catch (SchedulerException e) {
      throw new ScheduleManagerException(e);
    }
  }

  /**
   * @return the unique trigger name for the one-time trigger that was scheduled.
   */
  @Override
  public String scheduleOneTimeTrigger(
      SupportsReadOnlyReplicatedRecordType recordType,
      ReplicaLoadCause cause,
      Date startTime,
      Integer attemptNumber)
      throws ScheduleManagerException {
    // Scheduled syncs carry no initiator; any other cause records the current user's UUID in the
    // trigger data.
    boolean isScheduledSync = ReplicaLoadCause.SCHEDULED.equals(cause);
    String initiatorUuid = isScheduledSync ? null : springSecurityContext.getCurrentUserUuid();

    TriggerKey key =
        Keys.nonRecurringTriggerKey(
            recordType, cause.isIncremental() ? SyncType.INCREMENTAL : SyncType.FULL);

    // Both functions call scheduleJob(trigger) on the chosen scheduler, which attaches the trigger
    // to the existing job and ignores the jobDetail argument.
    ScheduleFunction scheduleFunction;
    if (cause.isIncremental()) {
      scheduleFunction = (jobDetail, trigger) -> incrementalSyncScheduler.scheduleJob(trigger);
    } else {
      scheduleFunction = (jobDetail, trigger) -> fullSyncScheduler.scheduleJob(trigger);
    }

    return scheduleOneTimeTrigger(
        recordType, cause, startTime, attemptNumber, initiatorUuid, key, scheduleFunction);
  }

  @Override
  public void scheduleRecoveryTrigger(SupportsReadOnlyReplicatedRecordType recordType)
      throws ScheduleManagerException {
    // Recovery always runs as a FULL sync one minute from now, with attempt number 1 and no
    // initiator.
    Date startTime = Date.from(Instant.now().plus(Duration.ofMinutes(1)));
    TriggerKey key = Keys.recoveryTriggerKey(recordType, SyncType.FULL);
    ScheduleFunction scheduleFunction =
        (jobDetail, trigger) -> fullSyncScheduler.scheduleJob(jobDetail, Set.of(trigger), true);

    scheduleOneTimeTrigger(
        recordType, ReplicaLoadCause.RECOVERY_SYNC, startTime, 1, null, key, scheduleFunction);
  }

  private String scheduleOneTimeTrigger(
      SupportsReadOnlyReplicatedRecordType recordType,
      ReplicaLoadCause cause,
      Date startTime,
      Integer attemptNumber,
      String initiatorUuid,
      TriggerKey key,
      ScheduleFunction scheduleFunction)
      throws ScheduleManagerException {
    try {
      SyncType syncType = cause.isIncremental() ? SyncType.INCREMENTAL : SyncType.FULL;
      JobKey jobKey = Keys.jobKey(recordType, syncType);
      // The cause alone picks the sync type, the job key and the scheduler, so an incremental
      // cause never touches the full-sync scheduler.
      Scheduler scheduler = cause.isIncremental() ? incrementalSyncScheduler : fullSyncScheduler;

      JobDetail jobDetail = lookupJob(scheduler, recordType, syncType);
      if (jobDetail == null) {
        // This is an unchecked exception rather than ScheduleManagerException. It occurs when the
        // recurring job has not been created first, for example while the incremental toggle was
        // off.
        throw new RuntimeException("No JobDetail exists for the given recordType");
      }

      // With no schedule set, the trigger fires once at startTime. Its data map holds the cause,
      // the initiator and the attempt number, which cancelPendingRetriesAndRecoveries reads later.
      Trigger trigger =
          TriggerBuilder.newTrigger()
              .withIdentity(key)
              .forJob(jobKey)
              .usingJobData("cause", cause.getCauseText())
              .usingJobData("initiatorUuid", initiatorUuid)
              .usingJobData("attemptNumber", attemptNumber.toString())
              .startAt(startTime)
              .build();

      scheduleFunction.apply(jobDetail, trigger);

      if (LOG.isDebugEnabled()) {
        LOG.sensitive()
            .debug(
                "One-time %s job for record type %s scheduled with startTime: %s"
                    .formatted(cause, recordType.getUuid(), startTime.toString()));
      }
      // The caller gets the name of the key from Keys, which identifies this trigger for later
      // cancellation.
      return trigger.getKey().getName();
    } catch (SchedulerException e) {
      throw new ScheduleManagerException(e);
    }
  }

  @Override
  public boolean doesFullSyncScheduleExist(SupportsReadOnlyReplicatedRecordType recordType)
      throws ScheduleManagerException {
    return doesScheduleExist(fullSyncScheduler, recordType, SyncType.FULL);
  }

  @Override
  public boolean doesIncrementalSyncScheduleExist(SupportsReadOnlyReplicatedRecordType recordType)
      throws ScheduleManagerException {
    return doesScheduleExist(incrementalSyncScheduler, recordType, SyncType.INCREMENTAL);
  }

  private JobDetail buildJob(
      SupportsReadOnlyReplicatedRecordType recordType, JobKey jobKey, SyncType syncType) {
    // Durable storage keeps the job stored after all its triggers are unscheduled, so later
    // one-time triggers can still attach to it. The job-level attemptNumber starts at "1".
    return JobBuilder.newJob(syncType.getJobClass())
        .storeDurably()
        .withIdentity(jobKey)
        .usingJobData("recordTypeUuid", recordType.getUuid())
        .usingJobData("attemptNumber", "1")
        .build();
  }

  private CronTrigger buildDefaultTrigger(
      SupportsReadOnlyReplicatedRecordType recordType, SyncType syncType) {
    return buildRecurringTrigger(recordType, true, syncType);
  }

  private CronTrigger buildRecurringTrigger(
      SupportsReadOnlyReplicatedRecordType recordType, SyncType syncType) {
    return buildRecurringTrigger(recordType, false, syncType);
  }

  private CronTrigger buildRecurringTrigger(
      SupportsReadOnlyReplicatedRecordType recordType,
      boolean shouldUseDefaultSchedule,
      SyncType syncType) {
    JobKey jobKey = Keys.jobKey(recordType, syncType);
    Instant startAt = Instant.now();
    // Only a custom incremental schedule delays the first firing to the next daily time. Full
    // syncs and the default schedule start from now and rely on the cron expression.
    if (SyncType.INCREMENTAL.equals(syncType) && !shouldUseDefaultSchedule) {
      DailySchedule dailySchedule =
          DailySchedule.fromJson(syncType.getRefreshSchedule(recordType).getValue());
      startAt = nextStartTime(dailySchedule);
    }
    return (CronTrigger)
        TriggerBuilder.newTrigger()
            .withIdentity(Keys.triggerKey(recordType, syncType))
            .forJob(jobKey)
            .withSchedule(getCronSchedule(recordType, shouldUseDefaultSchedule, syncType))
            .usingJobData("cause", syncType.getCauseForScheduledSyncs().getCauseText())
            .startAt(Date.from(startAt))
            .build();
  }

  /**
   * Returns the instant representing the scheduled time today unless that time has already passed,
   * then returns the instant representing the scheduled time tomorrow.
   */
  private static Instant nextStartTime(DailySchedule dailySchedule) {
    // Example: if the schedule time is 02:00 and it is now 09:00, today's 02:00 has passed, so
    // tomorrow at 02:00 is returned. For 22:00, today at 22:00 is returned.
    ZonedDateTime scheduledDateTimeToday = dailySchedule.forToday();
    if (scheduledDateTimeToday.toInstant().isBefore(Instant.now())) {
      scheduledDateTimeToday = scheduledDateTimeToday.plusDays(1);
    }

    return scheduledDateTimeToday.toInstant();
  }

  private CronScheduleBuilder getCronSchedule(
      SupportsReadOnlyReplicatedRecordType recordType,
      boolean shouldUseDefaultSchedule,
      SyncType syncType) {
    if (shouldUseDefaultSchedule) {
      return getDefaultCronSchedule();
    } else {
      // The refresh schedule's JSON value is compiled to cron, so a null schedule or value fails
      // here; the caller only asks for it after checking that the schedule is activated.
      ReadOnlyRecordSourceRefreshSchedule refreshSchedule = syncType.getRefreshSchedule(recordType);
      String jsonString = refreshSchedule.getValue();
      return scheduleToCronCompiler.toCron(jsonString);
    }
  }

  private CronScheduleBuilder getDefaultCronSchedule() {
    return CronScheduleBuilder.dailyAtHourAndMinute(HOUR_OF_DAY, MINUTE_OF_HOUR)
        .inTimeZone(timezoneLookup.getPrimaryTimeZone());
  }

  /**
   * Returns null when no job is stored under the key; callers use that null to choose between
   * creating, skipping or failing.
   */
  protected JobDetail lookupJob(
      Scheduler scheduler, SupportsReadOnlyReplicatedRecordType recordType, SyncType syncType)
      throws SchedulerException {
    return scheduler.getJobDetail(Keys.jobKey(recordType, syncType));
  }

  public boolean doesScheduleExist(
      Scheduler scheduler, SupportsReadOnlyReplicatedRecordType recordType, SyncType syncType)
      throws ScheduleManagerException {
    try {
      // This checks only that the job is stored, not that it has triggers, so an unscheduled
      // durable job still counts as existing.
      return scheduler.checkExists(Keys.jobKey(recordType, syncType));
    } catch (SchedulerException e) {
      throw new ScheduleManagerException(e);
    }
  }

  /**
   * Lets the public one-time and recovery paths share trigger building while each chooses its own
   * scheduleJob variant.
   */
  private interface ScheduleFunction {

    void apply(JobDetail jobDetail, Trigger trigger) throws SchedulerException;
  }

  /**
   * Fixed message templates for the non-sensitive logger; each %s takes the record type UUID.
   */
  private enum LoggingString implements AllowedLoggingString {
    NULL_JOB_DETAIL("JobDetail was null for record type UUID: %s"),
    NULL_RECORD_SOURCE("Encountered a null RecordSource for record type UUID: %s"),
    JOB_UNSCHEDULED("Job unscheduled for record type UUID: %s"),
    JOB_SCHEDULED("Job scheduled for record type UUID: %s"),
    JOB_ALREADY_EXISTS("Quartz job for record type UUID: %s already exists.");

    private final String logMessage;

    LoggingString(String logMessage) {
      this.logMessage = logMessage;
    }

    @Override
    public String getNonSensitiveLogMessage() {
      return this.logMessage;
    }
  }
}
