/*
 * Supplies one scheduler's thread count, idle wait and daemon flags, from which the Quartz
 * properties are built.
 */
package com.torneno.quartz.config;

/** The settings of one Quartz scheduler. */
public interface SchedulerConfigurationApi {
  int getThreadCount();

  /** How long the scheduler waits for triggers when it is idle, in milliseconds. */
  int getIdleWaitTimeMs();

  boolean makeSchedulerThreadDaemon();

  boolean makeWorkerThreadsDaemons();
}
