/*
 * Drives full syncs of throwaway source tables and reads back what the sync code records: the sync
 * lock phase, the validity flag, row counts from two services and the newest replica load event.
 * The two failure tests build their fixture with syncedThenSourceGone, which syncs once
 * successfully and then renames the source table so the next full sync cannot read it. The only
 * difference between the two failure tests is the skip-failure flag on the source config.
 * lastEvent picks the event with the largest id, so the checks assume ids grow with each load.
 */
package com.torneno.record.sync;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torneno.record.Steps;
import com.torneno.record.data.recordloaders.SyncLockPhase;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncLockHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.service.SyncStatsService;
import com.torneno.record.service.SyncedRecordsRowCountQuery;

/**
 * Job 16: the bookkeeping of a sync: the sync lock returns to idle, the synced data is valid, row
 * counts, sync stats and load events (with their errors) are kept; a failed sync releases the lock
 * and either invalidates the synced data or, with skip-failure, keeps the last good data.
 */
class SyncBookkeepingTest {

  @Test
  void aSyncLeavesItsRecordsBehind() throws Exception {
    // A random table name keeps this run apart from tables left in the shared source database by
    // other tests.
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40))",
        "insert into " + table + " values (1, 'apple'), (2, 'pear')");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id");
    // The sync goes through SyncedTypes.fullSync, the same entry point the failure tests use, so
    // these checks cover the bookkeeping of that path.
    SyncedTypes.fullSync(recordType);

    assertEquals(SyncLockPhase.IDLE_PHASE, bean(AdsSyncLockHelper.class).getCurrentRow(recordType.getUuid()).syncLockPhase());
    assertTrue(bean(SyncedDataValidityHelper.class).isValid(recordType.getUuid()));
    // Two rows were inserted above, so the live-table count, the stored sync stats and the event's
    // rowsSynced must all agree on 2. The count query runs under Steps.asAdmin.
    assertEquals(2, Steps.asAdmin(() -> bean(SyncedRecordsRowCountQuery.class).countSyncedRecordRows(recordType)));
    assertEquals(2, bean(SyncStatsService.class).getSyncStats(recordType.getUuid()).getRowCount());
    ReplicaLoadEvent event = lastEvent(recordType);
    assertEquals(ReplicaLoadEventStatus.COMPLETED, event.getStatus());
    assertEquals(2, event.getRowsSynced());
  }

  @Test
  void aFailedSyncInvalidatesTheDataAndReleasesTheLock() throws Exception {
    // Skip-failure is off, so the failed sync below is expected to mark the data invalid instead
    // of keeping the earlier two rows.
    SupportsReadOnlyReplicatedRecordType recordType = syncedThenSourceGone(false);

    // The source table has been renamed away, so the sync fails. Any RuntimeException that escapes
    // satisfies the test.
    assertThrows(RuntimeException.class, () -> SyncedTypes.fullSync(recordType));
    ReplicaLoadEvent failed = lastEvent(recordType);
    assertEquals(ReplicaLoadEventStatus.FAILED, failed.getStatus());
    assertTrue(Steps.asAdmin(() -> bean(ReplicaLoadEventService.class).getFailedLoadEventErrorCode(failed)).isPresent());
    assertFalse(bean(SyncedDataValidityHelper.class).isValid(recordType.getUuid()));
    // The lock phase is checked after the failure too, because the recovery sync below runs on the
    // same record type.
    assertEquals(SyncLockPhase.IDLE_PHASE, bean(AdsSyncLockHelper.class).getCurrentRow(recordType.getUuid()).syncLockPhase());

    // The record type's name equals its table name, so renaming name_away back to name restores
    // the source. The second full sync must then bring back both rows and the validity flag.
    SyncedTypes.source("alter table " + recordType.getName() + "_away rename to " + recordType.getName());
    SyncedTypes.fullSync(recordType);
    assertEquals(2, SyncedTypes.syncedRows(recordType).size());
    assertTrue(bean(SyncedDataValidityHelper.class).isValid(recordType.getUuid()));
  }

  @Test
  void withSkipFailureAFailedSyncKeepsTheLastGoodData() throws Exception {
    SupportsReadOnlyReplicatedRecordType recordType = syncedThenSourceGone(true);

    assertThrows(RuntimeException.class, () -> SyncedTypes.fullSync(recordType));
    // With skip-failure the event is FAILED_AND_SKIPPED, and the two rows from the earlier
    // successful sync stay valid and visible.
    assertEquals(ReplicaLoadEventStatus.FAILED_AND_SKIPPED, lastEvent(recordType).getStatus());
    assertTrue(bean(SyncedDataValidityHelper.class).isValid(recordType.getUuid()));
    assertEquals(2, SyncedTypes.syncedRows(recordType).size());
  }

  /** A record type synced with two rows, whose source table is then renamed away. */
  static SupportsReadOnlyReplicatedRecordType syncedThenSourceGone(boolean skipFailure) throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40))",
        "insert into " + table + " values (1, 'apple'), (2, 'pear')");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id",
        source -> source.setSkipFailureEnabled(skipFailure));
    // syncNow throws unless this first sync succeeds, so every caller starts from two synced rows
    // and valid data.
    SyncedTypes.syncNow(recordType);
    // The table is renamed rather than dropped, so the invalidation test can rename it back using
    // the _away suffix.
    SyncedTypes.source("alter table " + table + " rename to " + table + "_away");
    return recordType;
  }

  static ReplicaLoadEvent lastEvent(SupportsReadOnlyReplicatedRecordType recordType) throws Exception {
    List<ReplicaLoadEvent> events = Steps.asAdmin(
        () -> bean(ReplicaLoadEventService.class).getReplicaLoadEventsForRecordTypeUuids(List.of(recordType.getUuid())));
    // Takes the newest event by id. orElseThrow fails the test when the record type has no events
    // at all.
    return events.stream().max(Comparator.comparing(ReplicaLoadEvent::getId)).orElseThrow();
  }
}
