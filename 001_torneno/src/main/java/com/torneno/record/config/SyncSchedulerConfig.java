/*
 * Supplies the thread count, the idle wait in milliseconds and the daemon flags for a scheduler.
 */
package com.torneno.record.config;

public interface SyncSchedulerConfig {
  int getThreadCount();
  int getIdleWaitTimeMs();
  boolean makeSchedulerThreadDaemon();
  boolean makeWorkerThreadsDaemons();
}
