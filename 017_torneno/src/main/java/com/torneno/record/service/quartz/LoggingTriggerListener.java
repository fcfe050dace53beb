/*
 * Writes a Quartz scheduler's trigger events to the log and never changes the schedule. Quartz
 * calls triggerFired and then vetoJobExecution before a job runs, triggerComplete after it runs,
 * and triggerMisfired when a fire time is missed. Fires and completions are logged at debug, and
 * misfires at warn. The only state is the listener's name.
 */
package com.torneno.record.service.quartz;

import com.torneno.features.FeatureToggleClient;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

/**
 * Logs every fire, misfire and completion of the sync schedulers' triggers. It never vetoes a job.
 */
public class LoggingTriggerListener implements TriggerListener {
  /**
   * Shared by every instance, so any name given to the constructors does not appear in the logger
   * category.
   */
  private static final Logger LOG = Logger.getLogger(LoggingTriggerListener.class);

  private final String name;

  public LoggingTriggerListener(String name) {
    this.name = name;
  }

  /** The toggle client is taken for the schedulers' form; what is logged depends on no toggle. */
  public LoggingTriggerListener(String name, FeatureToggleClient featureToggleClient) {
    this(name);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void triggerFired(Trigger trigger, JobExecutionContext context) {
    // The check skips the String.format work whenever debug logging is off, which is the common
    // case.
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Trigger fired: [trigger=%s] [job=%s] [scheduled=%s]", trigger.getKey(),
          trigger.getJobKey(), context.getScheduledFireTime()));
    }
  }

  @Override
  public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
    // Returning true would make Quartz skip the job, so every fired trigger goes on to run its
    // job.
    return false;
  }

  @Override
  public void triggerMisfired(Trigger trigger) {
    // This is logged at warn with no level check, so misfires are visible even when debug is off.
    LOG.warn(String.format("Trigger misfired: [trigger=%s] [job=%s] [next fire time=%s]", trigger.getKey(),
        trigger.getJobKey(), trigger.getNextFireTime()));
  }

  @Override
  public void triggerComplete(Trigger trigger, JobExecutionContext context,
      Trigger.CompletedExecutionInstruction triggerInstructionCode) {
    if (LOG.isDebugEnabled()) {
      // The run time comes from the context and is given in milliseconds, for example "[run
      // time=1250 ms]".
      LOG.debug(String.format("Trigger completed: [trigger=%s] [job=%s] [run time=%d ms] [instruction=%s]",
          trigger.getKey(), trigger.getJobKey(), context.getJobRunTime(), triggerInstructionCode));
    }
  }
}
