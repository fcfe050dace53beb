/*
 * Record types get an active incremental schedule, with "changed" as the last-modified field,
 * through incremental(). runIncrementalSync fires the Quartz incremental job at once with the job
 * data of its trigger. The job runs on the scheduler's own threads, so both tests poll every 200
 * ms up to a 30-second deadline instead of checking right after the call. One test expects changed
 * and new rows to arrive; the other expects a load event that fails while no full sync has made
 * the data valid.
 */
package com.torneno.record.sync;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.sync.SyncedTypes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

import com.torneno.record.RunningProgram;
import com.torneno.record.Steps;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.quartz.Keys;
import com.torneno.record.service.quartz.SyncType;
import com.torneno.record.sources.FieldAttribute;

/**
 * Job 11: an incremental sync, run by the Quartz IncrementalSyncJob, brings the rows changed in the
 * source since the last sync into the replica and keeps the others; its validation chain refuses it
 * while the synced data is not valid.
 */
class IncrementalSyncTest {
  /**
   * Schedule JSON with a 15-minute interval in UTC, stored as text on the record source's refresh
   * schedule.
   */
  static final String EVERY_15_MINUTES = "{\"hour\":0,\"minute\":\"0\",\"amPM\":\"AM\",\"intervalMinutes\":15,\"timeZone\":\"UTC\"}";

  @Test
  void bringsInTheRowsChangedSinceTheLastSync() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40), changed timestamp)",
        "insert into " + table + " values (1, 'apple', now() - interval '1 day'), (2, 'pear', now() - interval '1 day')");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id", IncrementalSyncTest::incremental);
    // This first sync makes the synced data valid; both rows were last changed a day earlier.
    SyncedTypes.syncNow(recordType);

    // The new timestamps are a minute ahead so they fall after the last sync; row 1 keeps its old
    // timestamp and must stay as it is.
    SyncedTypes.source("update " + table + " set name = 'green pear', changed = now() + interval '1 minute' where id = 2",
        "insert into " + table + " values (3, 'plum', now() + interval '1 minute')");
    runIncrementalSync(recordType);

    Map<Object, Object> expected = Map.of(1, "apple", 2, "green pear", 3, "plum");
    Map<Object, Object> names = new TreeMap<>();
    // Re-reads the replica until it equals the expected map or 30 s pass; if it never matches, the
    // assert below reports the last read.
    for (long end = System.currentTimeMillis() + 30_000; !names.equals(expected) && System.currentTimeMillis() < end; ) {
      Thread.sleep(200);
      names.clear();
      SyncedTypes.syncedRows(recordType).forEach(row -> names.put(value(recordType, row, "id"), value(recordType, row, "name")));
    }
    assertEquals(expected, names);
  }

  @Test
  void isRefusedUntilAFullSyncHasMadeTheSyncedDataValid() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40), changed timestamp)",
        "insert into " + table + " values (1, 'apple', now())");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id", IncrementalSyncTest::incremental);

    // No sync has run for this record type yet, so its synced data is not valid when the job
    // starts.
    runIncrementalSync(recordType);

    ReplicaLoadEvent event = null;
    // Waits for the record type's first load event to leave RUNNING; if none does within 30 s,
    // event stays null.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
      List<ReplicaLoadEvent> events = Steps.asAdmin(
          () -> bean(ReplicaLoadEventService.class).getReplicaLoadEventsForRecordTypeUuids(List.of(recordType.getUuid())));
      if (!events.isEmpty() && events.get(0).getStatus() != ReplicaLoadEventStatus.RUNNING) {
        event = events.get(0);
        break;
      }
    }
    assertEquals(ReplicaLoadEventStatus.FAILED, event.getStatus());
    assertEquals(ReplicaLoadCause.SCHEDULED_INCREMENTAL, event.getReplicaLoadCause());
    // The refused incremental load does not make the data valid.
    assertFalse(bean(SyncedDataValidityHelper.class).isValid(recordType.getUuid()));
  }

  /** Fires the record type's incremental sync job now, with the data of its recurring trigger, as the schedule does. */
  static void runIncrementalSync(SupportsReadOnlyReplicatedRecordType recordType) throws Exception {
    // The '&' prefix makes Spring return the SchedulerFactoryBean itself rather than the object it
    // produces, which gives access to getScheduler.
    Scheduler incremental = ((SchedulerFactoryBean) RunningProgram.context().getBean("&incrementalSyncSchedulerFactoryBean"))
        .getScheduler();
    // Keys builds the job and trigger keys from the record type and sync type. Passing the
    // trigger's JobDataMap gives the job the same data as a scheduled fire.
    incremental.triggerJob(Keys.jobKey(recordType, SyncType.INCREMENTAL),
        incremental.getTrigger(Keys.triggerKey(recordType, SyncType.INCREMENTAL)).getJobDataMap());
  }

  /** An active incremental schedule, with the column "changed" as the last-modified field. */
  static void incremental(RecordSourceCfg source) {
    source.setIncrementalRefreshSchedule(new RecordSourceCfg.RefreshSchedule(true, EVERY_15_MINUTES));
    // Fields are matched by source column name, so only "changed" gets the last-modified
    // attribute.
    for (RecordSourceFieldCfg field : source.getFields()) {
      if (field.getSourceFieldName().equals("changed")) {
        field.addAttribute(FieldAttribute.INCREMENTAL_SYNC_LAST_MODIFIED_FIELD);
      }
    }
  }
}
