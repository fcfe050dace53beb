/*
 * Syncs a three-row table, then changes the source: ids 1 and 2 are renamed, 3 is deleted and 4 is
 * inserted. The Sync Records service is then called for ids 2, 3 and 4 only, through sync(), which
 * runs as the admin. A call with a record type reference that resolves to nothing must throw.
 */
package com.torneno.record.sync;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.sync.SyncedTypes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.torneno.core.type.CoreTypeLong;
import com.torneno.record.Steps;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.SyncRecordsService;
import com.torneno.record.service.SyncRecordsServiceException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

/**
 * Job 13: the Sync Records service syncs the given ids at once (ImmediateSyncServiceImpl): changed
 * rows are updated, rows gone from the source are removed, other rows stay as they are.
 */
class ImmediateSyncTest {

  @Test
  void syncsExactlyTheGivenIds() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40))",
        "insert into " + table + " values (1, 'apple'), (2, 'pear'), (3, 'plum')");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id");
    SyncedTypes.syncNow(recordType);
    SyncedTypes.source("update " + table + " set name = 'red apple' where id = 1",
        "update " + table + " set name = 'green pear' where id = 2", "delete from " + table + " where id = 3",
        "insert into " + table + " values (4, 'fig')");

    // Id 2 takes its new name, id 3 leaves the replica, and id 4 is added. Id 1 also changed in
    // the source but was not requested, so it keeps "apple".
    sync(recordType, 2L, 3L, 4L);

    Map<Object, Object> names = new TreeMap<>();
    SyncedTypes.syncedRows(recordType).forEach(row -> names.put(value(recordType, row, "id"), value(recordType, row, "name")));
    assertEquals(Map.of(1, "apple", 2, "green pear", 4, "fig"), names);
  }

  @Test
  void refusesARecordTypeThatDoesNotExist() {
    assertThrows(SyncRecordsServiceException.class, () -> Steps.asAdmin(() -> bean(SyncRecordsService.class).sync(
        new TypedValue(CoreTypeLong.RECORD_TYPE_REFERENCE, "no-such-record-type"),
        new TypedValue(AppianTypeLong.LIST_OF_INTEGER, new Long[] {1L}), Steps.ADMIN, null)));
  }

  /**
   * The record type uuid is wrapped as a record-type reference and the ids as a list-of-integer
   * typed value. The call runs as the admin user with null as the last argument.
   */
  static void sync(SupportsReadOnlyReplicatedRecordType recordType, Long... ids) throws Exception {
    Steps.asAdmin(() -> bean(SyncRecordsService.class).sync(
        new TypedValue(CoreTypeLong.RECORD_TYPE_REFERENCE, recordType.getUuid()),
        new TypedValue(AppianTypeLong.LIST_OF_INTEGER, ids), Steps.ADMIN, null));
  }
}
