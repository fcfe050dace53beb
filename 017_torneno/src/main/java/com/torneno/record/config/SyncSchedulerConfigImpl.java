/*
 * Supplies the thread count, idle wait and daemon flags for one Quartz scheduler by reading keys
 * under the given prefix, falling back to fixed defaults for any key that is absent.
 */
package com.torneno.record.config;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.quartz.config.SchedulerConfigurationApi;

/**
 * The settings of one of the sync Quartz schedulers, read from the settings file under its own
 * prefix: threadCount, idleWaitTimeMs, makeSchedulerThreadDaemon, makeWorkerThreadsDaemons.
 * Threads are daemons by default, so the schedulers never keep the program alive by themselves.
 */
public class SyncSchedulerConfigImpl extends AbstractConfiguration
    implements SyncSchedulerConfig, SchedulerConfigurationApi {
  /**
   * Fallback for getThreadCount only; the clamp there also applies to it.
   */
  private final int defaultThreadCount;

  /**
   * @param prefix the settings prefix, such as "conf.recordsSyncScheduler"
   * @param defaultThreadCount the worker threads when the settings name none
   */
  public SyncSchedulerConfigImpl(String prefix, int defaultThreadCount) {
    super(prefix, true);
    this.defaultThreadCount = defaultThreadCount;
  }

  @Override
  public int getThreadCount() {
    // Clamped so zero or negative values still give one worker: threadCount=0, or a default of -2,
    // both yield 1.
    return Math.max(1, getInt("threadCount", defaultThreadCount));
  }

  @Override
  public int getIdleWaitTimeMs() {
    // Defaults to 30 seconds; unlike the thread count, a configured value is passed through
    // unclamped.
    return getInt("idleWaitTimeMs", 30_000);
  }

  @Override
  public boolean makeSchedulerThreadDaemon() {
    return getBoolean("makeSchedulerThreadDaemon", true);
  }

  @Override
  public boolean makeWorkerThreadsDaemons() {
    return getBoolean("makeWorkerThreadsDaemons", true);
  }
}
