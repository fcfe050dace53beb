/*
 * Creates a three-row source table, runs a full sync for a record type keyed on id, and reads the
 * replica back. SyncedTypes.value maps each source column name to the replica's value for that
 * field.
 */
package com.torneno.record.sync;

import static com.torneno.record.sync.SyncedTypes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/** Job 10: a full sync of a record type from its RDBMS table, run by the Quartz ReplicaLoadJob. */
class FullSyncTest {

  @Test
  void copiesEveryRowOfTheSourceTableIntoTheReplica() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40), amount integer)",
        "insert into " + table + " values (1, 'apple', 10), (2, 'pear', 20), (3, 'plum', null)");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id");

    SyncedTypes.fullSync(recordType);

    List<Map<String, Object>> rows = SyncedTypes.syncedRows(recordType);
    // Name and amount are joined with '/', and string concatenation turns a null amount into
    // "null". The expected "plum/null" therefore checks that the null was carried into the
    // replica.
    Map<Object, String> names = new TreeMap<>();
    for (Map<String, Object> row : rows) {
      names.put(value(recordType, row, "id"), value(recordType, row, "name") + "/" + value(recordType, row, "amount"));
    }
    assertEquals(Map.of(1, "apple/10", 2, "pear/20", 3, "plum/null"), names);
  }
}
