/*
 * Checks that a sync evaluates write-time custom fields: each row copied from a fresh source table
 * gets a column holding its computed value. The record type is created over that table, and its
 * callback edits the source field configs before creation. The name field gets a known uuid so
 * that the custom field expression can name it.
 */
package com.torneno.record.customfields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.sync.SyncedTypes;

/** Job 29: write-time custom fields are evaluated for each row that a sync copies into the replica. */
class WriteTimeCustomFieldSyncTest {

  @Test
  void eachSyncedRowGetsItsCustomFieldValue() throws Exception {
    // A new table for each run keeps rows from earlier runs out of the checked result.
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40))",
        "insert into " + table + " values (1, 'apple'), (2, 'pear')");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id", source -> {
      RecordSourceFieldCfg name = source.getFields().stream().filter(f -> f.getSourceFieldName().equals("name"))
          .findFirst().orElseThrow();
      // The uuid includes the table name, so it stays unique across runs; the expression below
      // refers to exactly this uuid.
      name.setUuid("fname" + table);
      RecordSourceFieldCfg copy = new RecordSourceFieldCfg();
      copy.setUuid("cfcopy" + table);
      copy.setFieldName("nameCopy");
      copy.setType(Type.STRING.getQName().toString());
      copy.setIsCustomField(true);
      copy.setFieldCalculationType(RecordFieldCalculationType.WRITE_TIME);
      copy.setCustomFieldExpr("rv!record.fname" + table);
      // Adding to getFields inside the callback puts the custom field into the config the type is
      // created with.
      source.getFields().add(copy);
    });

    // syncNow copies the rows before they are read back, so the check does not depend on any
    // schedule.
    SyncedTypes.syncNow(recordType);

    Map<Object, Object> copies = new TreeMap<>();
    for (Map<String, Object> row : SyncedTypes.syncedRows(recordType)) {
      // The replica column is the custom field uuid in lower case, matched with Locale.ROOT. For
      // example "cfcopyT1" is read as "cfcopyt1".
      copies.put(SyncedTypes.value(recordType, row, "id"), row.get(("cfcopy" + table).toLowerCase(Locale.ROOT)));
    }
    // Map equality ignores the order of the TreeMap. The ids must come back as Integer 1 and 2 to
    // match the keys.
    assertEquals(Map.of(1, "apple", 2, "pear"), copies);
  }
}
