/*
 * Creates a record type with a daily refresh schedule and incremental sync, then checks the Quartz
 * triggers and jobs that the record type event observers create, rewrite and remove. Triggers are
 * read directly from two schedulers, one for full sync and one for incremental sync, each fetched
 * through its Spring factory bean by scheduler(). The steps run in a fixed order on one record
 * type: create and sync, change the interval, disable the schedule, then announce BEFORE_DELETE.
 */
package com.torneno.record.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

import com.torneno.record.RunningProgram;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.service.events.RecordTypeDefinitionEventBroadcaster;
import com.torneno.record.service.events.RecordTypeDefinitionEventType;
import com.torneno.record.service.quartz.Keys;
import com.torneno.record.service.quartz.SyncType;

/**
 * Job 14: the Quartz schedules of a record type follow its create, update and delete events
 * (RecordTypeSyncScheduleUpdatingObserver, ScheduleManagerImpl, the cron compiler).
 */
class SyncScheduleTest {
  /**
   * The refresh schedule JSON is 2:30 PM in New York with no repeat interval. The test derives
   * other schedules from it by string replacement, so the keys must keep exactly this spelling and
   * spacing.
   */
  static final String DAILY_AT_2_30_PM_NEW_YORK =
      "{\"hour\":2,\"minute\":\"30\",\"amPM\":\"PM\",\"intervalMinutes\":0,\"timeZone\":\"America/New_York\"}";

  @Test
  void recurringSyncTriggersFollowTheRecordType() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, changed timestamp)");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id", source -> {
      source.setRefreshSchedule(new RecordSourceCfg.RefreshSchedule(true, DAILY_AT_2_30_PM_NEW_YORK));
      IncrementalSyncTest.incremental(source);
    });

    SyncedTypes.syncNow(recordType);

    // 2:30 PM compiles to hour 14, minute 30, giving 0 30 14 ? * *. The New York zone travels on
    // the trigger instead of being folded into the hours.
    CronTrigger full = (CronTrigger) scheduler("schedulerFactoryBean").getTrigger(Keys.triggerKey(recordType, SyncType.FULL));
    assertEquals("0 30 14 ? * *", full.getCronExpression());
    assertEquals(TimeZone.getTimeZone("America/New_York"), full.getTimeZone());
    // The incremental trigger is read from the second scheduler. Its every-15-minutes expression
    // does not come from the daily schedule JSON.
    CronTrigger incremental = (CronTrigger) scheduler("incrementalSyncSchedulerFactoryBean")
        .getTrigger(Keys.triggerKey(recordType, SyncType.INCREMENTAL));
    assertEquals("0 0/15 * ? * *", incremental.getCronExpression());

    // Every 8 hours from 5 PM fires at 1, 9 and 17 o'clock.
    SupportsReadOnlyReplicatedRecordType everyEightHours = SyncedTypes.update(recordType, source -> source.setRefreshSchedule(
        new RecordSourceCfg.RefreshSchedule(true, DAILY_AT_2_30_PM_NEW_YORK.replace("\"hour\":2", "\"hour\":5")
            .replace("\"intervalMinutes\":0", "\"intervalMinutes\":480"))));
    // 5 PM is hour 17 and 480 minutes is 8 hours. Since 17 mod 8 = 1, the cron starts at hour 1
    // and steps by 8, and minute 30 is kept from the original JSON.
    assertEquals("0 30 1/8 ? * *", ((CronTrigger) scheduler("schedulerFactoryBean")
        .getTrigger(Keys.triggerKey(recordType, SyncType.FULL))).getCronExpression());

    // The daily schedule turned off: its recurring trigger goes, the job stays.
    SupportsReadOnlyReplicatedRecordType updated = SyncedTypes.update(everyEightHours,
        source -> source.setRefreshSchedule(new RecordSourceCfg.RefreshSchedule(false, DAILY_AT_2_30_PM_NEW_YORK)));
    // Trigger and job keys are still built from the original recordType object, so the test relies
    // on them matching the keys of the updated type.
    assertNull(scheduler("schedulerFactoryBean").getTrigger(Keys.triggerKey(recordType, SyncType.FULL)));
    assertTrue(scheduler("schedulerFactoryBean").checkExists(Keys.jobKey(recordType, SyncType.FULL)));

    // Deletion is represented only by the BEFORE_DELETE event; nothing is removed from the
    // database. Even so, both jobs must be gone from their schedulers afterwards.
    RunningProgram.context().getBean(RecordTypeDefinitionEventBroadcaster.class)
        .notify(RecordTypeDefinitionEventType.BEFORE_DELETE, updated);
    assertFalse(scheduler("schedulerFactoryBean").checkExists(Keys.jobKey(recordType, SyncType.FULL)));
    assertFalse(scheduler("incrementalSyncSchedulerFactoryBean").checkExists(Keys.jobKey(recordType, SyncType.INCREMENTAL)));
  }

  static Scheduler scheduler(String name) {
    // The & prefix makes Spring return the SchedulerFactoryBean itself rather than the Scheduler
    // it produces, so getScheduler can be called on it.
    return ((SchedulerFactoryBean) RunningProgram.context().getBean("&" + name)).getScheduler();
  }
}
