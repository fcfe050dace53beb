/*
 * Creates two load events for a random record type, started 5 and 4 hours ago. It runs the reaper
 * job and expects only the older event to fail, with the reaper's error code. It also checks that
 * the join-indices job and its trigger are registered on the reaper scheduler and that the job
 * runs without failing. run() triggers a job and blocks until a listener registered only for that
 * job key reports its outcome.
 */
package com.torneno.record.sync;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import com.torneno.record.RecordsSyncServicesSpringConfig;
import com.torneno.record.Steps;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventImpl;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.quartz.Keys;
import com.torneno.record.service.quartz.SynchronizeAdsJoinIndicesJob;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Job 15: the reaper (ReplicaReaperJob, scheduled at start) fails the loads that have run longer
 * than the longest sync allows, with the reaper's error; SynchronizeAdsJoinIndicesJob, scheduled at
 * start on the same scheduler, runs.
 */
class ReaperTest {

  @Test
  void failsOnlyTheLoadsThatRanTooLong() throws Exception {
    ReplicaLoadEventService events = bean(ReplicaLoadEventService.class);
    String recordTypeUuid = UUID.randomUUID().toString();
    long now = System.currentTimeMillis();
    // The reaper's limit must fall between 4 and 5 hours for the assertions to hold. The random
    // record type uuid keeps these events apart from those of other tests.
    Long stuck = Steps.asAdmin(() -> events.create(new ReplicaLoadEventImpl(recordTypeUuid,
        now - TimeUnit.HOURS.toMillis(5), ReplicaLoadCause.SCHEDULED, "t1", Steps.ADMIN, false)));
    Long running = Steps.asAdmin(() -> events.create(new ReplicaLoadEventImpl(recordTypeUuid,
        now - TimeUnit.HOURS.toMillis(4), ReplicaLoadCause.SCHEDULED, "t2", Steps.ADMIN, false)));

    // The scheduler is looked up by the name of its factory bean.
    run(SyncScheduleTest.scheduler("reaperSchedulerFactoryBean"), Keys.reaperJobKey());

    ReplicaLoadEvent reaped = Steps.asAdmin(() -> events.get(stuck));
    assertEquals(ReplicaLoadEventStatus.FAILED, reaped.getStatus());
    assertEquals(ErrorCode.RECORD_DATA_SYNC_REAPER_EXECUTED,
        Steps.asAdmin(() -> events.getFailedLoadEventErrorCode(reaped)).orElseThrow().getErrorCode());
    assertEquals(ReplicaLoadEventStatus.RUNNING, Steps.asAdmin(() -> events.get(running)).getStatus());
  }

  @Test
  void synchronizesTheJoinIndicesOnTheReaperScheduler() throws Exception {
    Scheduler scheduler = SyncScheduleTest.scheduler("reaperSchedulerFactoryBean");
    assertEquals(SynchronizeAdsJoinIndicesJob.class,
        scheduler.getJobDetail(RecordsSyncServicesSpringConfig.JOIN_INDICES_JOB_KEY).getJobClass());
    assertEquals(RecordsSyncServicesSpringConfig.JOIN_INDICES_JOB_KEY,
        scheduler.getTrigger(RecordsSyncServicesSpringConfig.JOIN_INDICES_TRIGGER_KEY).getJobKey());
    // run throws if the job fails, so this passes only if the join-indices job completes without a
    // JobExecutionException.
    run(scheduler, RecordsSyncServicesSpringConfig.JOIN_INDICES_JOB_KEY);
  }

  /** Runs the job now and fails with the job's own failure. */
  static void run(Scheduler scheduler, JobKey key) throws Exception {
    // Completed by the listener on the scheduler's thread while the test thread blocks on get.
    CompletableFuture<Void> done = new CompletableFuture<>();
    JobListenerSupport listener = new JobListenerSupport() {
      @Override
      public String getName() {
        // Listener names must be unique within the listener manager, hence the job key in the
        // name.
        return "test-" + key;
      }

      @Override
      public void jobWasExecuted(JobExecutionContext context, JobExecutionException failure) {
        if (failure == null) {
          done.complete(null);
        } else {
          // get then throws an ExecutionException that wraps the job's failure.
          done.completeExceptionally(failure);
        }
      }
    };
    // Registered before the trigger so that a job finishing quickly still reaches the listener;
    // KeyMatcher limits it to this job.
    scheduler.getListenerManager().addJobListener(listener, KeyMatcher.keyEquals(key));
    try {
      scheduler.triggerJob(key);
      // Waits at most 30 s, then throws TimeoutException; finally removes the listener so repeated
      // runs do not pile up listeners.
      done.get(30, TimeUnit.SECONDS);
    } finally {
      scheduler.getListenerManager().removeJobListener(listener.getName());
    }
  }
}
