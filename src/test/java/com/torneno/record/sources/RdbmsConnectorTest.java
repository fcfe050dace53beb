/*
 * Builds a fresh source table with six columns of different SQL types and two rows, then gets the
 * RDBMS-table connector from the factory for the program's data source. It checks what the
 * connector reports: the table among all tables, and existence for the real name and for a
 * suffixed one that is absent. It also checks the fields in declaration order with their
 * primary-key and unique flags, the recommended type id for each SQL type, and the row count.
 */
package com.torneno.record.sources;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.schema.SourceTable;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sync.SyncedTypes;

/**
 * Job 22: the RDBMS connector on the source database: its tables, their fields with keys and record
 * field types, and row counts. (Record id sequences are listed only for MariaDB/MySQL and Oracle.)
 */
class RdbmsConnectorTest {

  @Test
  void describesTheSourceDatabase() {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table
            + " (id integer primary key, code varchar(20) unique, price numeric(10,2), born date, seen timestamp, ok boolean)",
        "insert into " + table + " values (1, 'a', 1.5, current_date, now(), true), (2, 'b', null, null, null, false)");
    // The factory's return type is looser than the table/field-typed connector, so this cast is
    // unchecked; the warning is suppressed for this one declaration only.
    @SuppressWarnings("unchecked")
    SourceSystemConnector<SourceTable, SourceField> connector = (SourceSystemConnector<SourceTable, SourceField>)
        bean(SourceSystemConnectorFactory.class).get(RecordSourceType.RDBMS_TABLE, SyncedTypes.DATA_SOURCE);

    assertTrue(connector.getTables().stream().anyMatch(t -> t.getName().equals(table)));
    assertTrue(connector.doesTableExist(table));
    assertFalse(connector.doesTableExist(table + "_none"));
    // Keyed by column name so later asserts can look fields up; toMap would throw on a duplicate
    // name, which the distinct column names rule out. The map loses column order, so the order
    // check below calls getFields again.
    Map<String, SourceField> fields = connector.getFields(table).stream()
        .collect(Collectors.toMap(SourceField::getName, f -> f));
    assertEquals(List.of("id", "code", "price", "born", "seen", "ok"),
        connector.getFields(table).stream().map(SourceField::getName).collect(Collectors.toList()));
    assertTrue(fields.get("id").isPrimaryKey());
    assertTrue(fields.get("code").isUnique());
    assertFalse(fields.get("price").isPrimaryKey());
    assertEquals(Type.INTEGER.getTypeId(), fields.get("id").getRecommendedAppianTypeId());
    assertEquals(Type.STRING.getTypeId(), fields.get("code").getRecommendedAppianTypeId());
    // numeric(10,2) is expected to map to the double type even though it has a fixed scale.
    assertEquals(Type.DOUBLE.getTypeId(), fields.get("price").getRecommendedAppianTypeId());
    assertEquals(Type.DATE.getTypeId(), fields.get("born").getRecommendedAppianTypeId());
    assertEquals(Type.TIMESTAMP.getTypeId(), fields.get("seen").getRecommendedAppianTypeId());
    assertEquals(Type.BOOLEAN.getTypeId(), fields.get("ok").getRecommendedAppianTypeId());
    // Two rows were inserted, and the second one counts even though most of its columns are null.
    assertEquals(2, connector.getNumRows(table));
  }
}
