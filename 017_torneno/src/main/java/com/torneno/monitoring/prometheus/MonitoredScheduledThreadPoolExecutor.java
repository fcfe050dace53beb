/*
 * Scheduled executor that reports, per pool name, how many tasks are running and how many have
 * finished. It uses two Prometheus metrics that all instances share. The hooks that run around
 * each task update the metrics, and a thread factory names the threads after the pool.
 */
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduled thread pool whose running and completed tasks are counted in Prometheus (default
 * registry), labelled with the pool's name. Its threads are daemons named "name-N".
 */
public class MonitoredScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
  /**
   * The metrics are static so they are registered in the default registry once per class; a second
   * registration under the same metric name would be rejected.
   */
  private static final Gauge ACTIVE_TASKS = Gauge.build()
      .name("scheduled_thread_pool_active_tasks").help("Tasks running in a scheduled thread pool")
      .labelNames("pool").register();
  private static final Counter COMPLETED_TASKS = Counter.build()
      .name("scheduled_thread_pool_completed_tasks_total").help("Tasks completed by a scheduled thread pool")
      .labelNames("pool").register();

  private final String name;

  public MonitoredScheduledThreadPoolExecutor(int corePoolSize, String name) {
    super(corePoolSize, threadFactory(name));
    // The name is the metric label, so pools that share a name also share their series.
    this.name = name;
  }

  public static MonitoredScheduledThreadPoolExecutor newMonitoredScheduledThreadPool(int corePoolSize, String name) {
    return new MonitoredScheduledThreadPoolExecutor(corePoolSize, name);
  }

  public String getName() {
    return name;
  }

  @Override
  protected void beforeExecute(Thread thread, Runnable task) {
    super.beforeExecute(thread, task);
    // Paired with the decrement in afterExecute; both hooks run on the worker thread around each
    // run of a task.
    ACTIVE_TASKS.labels(name).inc();
  }

  @Override
  protected void afterExecute(Runnable task, Throwable error) {
    // This hook runs after every run, including ones that failed and each run of a periodic task,
    // so all of them count as completed.
    ACTIVE_TASKS.labels(name).dec();
    COMPLETED_TASKS.labels(name).inc();
    super.afterExecute(task, error);
  }

  private static ThreadFactory threadFactory(String name) {
    // One counter per pool, so threads are numbered name-1, name-2 and so on, in creation order.
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
      // Daemon threads do not keep the JVM alive when it exits.
      thread.setDaemon(true);
      return thread;
    };
  }
}
