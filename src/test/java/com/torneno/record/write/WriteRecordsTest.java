/*
 * Checks that Write Records and Delete Records, in every version 1 to 6, change both the source
 * table and the synced replica. synced gives each test its own new table holding 1 apple and 2
 * pear, synced once, so runs of different versions never see each other's rows. records builds the
 * input record maps from (id, name) pairs. After a write, sourceRows reads the table over JDBC and
 * replicaRows reads the synced rows. Both return id-to-name TreeMaps, so the comparison with
 * Map.of ignores row order. WriteInputValidationTest reuses synced, records, sourceRows and
 * SESSION.
 */
package com.torneno.record.write;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.sync.SyncedTypes.field;
import static com.torneno.record.sync.SyncedTypes.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.torneno.common.config.SettingsFile;
import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.Steps;
import com.torneno.record.activity.RecordMutationActivityValidator;
import com.torneno.record.activity.VersionSpecificBehaviorFactory;
import com.torneno.record.activity.WriteResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.record.sync.SyncedTypes;

/**
 * Jobs 18 and 19: Write Records and Delete Records, versions 1 to 6, write to the source table
 * (RecordWriteServiceImpl, RdbmsDataWriter) and sync the written rows into the replica at once.
 */
class WriteRecordsTest {
  /**
   * A fixed US locale and the UTC time zone keep the writes independent of the machine's defaults.
   */
  static final Session SESSION = new Session() {
    @Override
    public Locale getLocale() {
      return Locale.US;
    }

    @Override
    public TimeZone getTimeZone() {
      return TimeZone.getTimeZone("UTC");
    }
  };

  @ParameterizedTest
  @ValueSource(ints = {1, 2, 3, 4, 5, 6})
  void writesToTheSourceAndTheReplica(int version) throws Exception {
    SupportsReadOnlyReplicatedRecordType recordType = synced();

    // Id 1 already exists and id 4 does not, so one call both updates and inserts.
    List<WriteResult> results = Steps.asAdmin(() -> bean(VersionSpecificBehaviorFactory.class)
        .getWriteVersionSpecificBehavior(version, recordType.getUuid(), Map.of(), false, SESSION)
        .writeRecords(records(recordType, 1, "red apple", 4, "fig"),
            new RecordWriteContext(ReplicaSourceWriteOrigin.SMART_SERVICE_WRITE_RECORDS),
            bean(RecordMutationActivityValidator.class), bean(ReplicatedRecordTypeLookup.class),
            bean(SourceTableUrnParser.class), SESSION));

    // The supplier builds the failure message, the first result's errors, only when the assertion
    // fails.
    assertTrue(results.stream().allMatch(WriteResult::isSuccessful), () -> String.valueOf(results.get(0).getErrors()));
    // Row 1 takes the new name, row 2 keeps pear because it is not in the input, and row 4 is
    // added.
    Map<Object, Object> expected = Map.of(1, "red apple", 2, "pear", 4, "fig");
    assertEquals(expected, sourceRows(recordType));
    assertEquals(expected, replicaRows(recordType));
  }

  @ParameterizedTest
  @ValueSource(ints = {2, 6})
  void aNewRecordWithoutAnIdGetsTheIdTheSourceGenerates(int version) throws Exception {
    String table = SyncedTypes.newTable();
    // With a serial key, apple receives id 1, so the next id the source generates is 2.
    SyncedTypes.source("create table " + table + " (id serial primary key, name varchar(40))",
        "insert into " + table + " (name) values ('apple')");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id");
    SyncedTypes.syncNow(recordType);
    // The record map carries only the name and no id, so the source has to generate one.
    Value<?> fig = bean(RecordMapFactory.class).createValueBuilder(recordType.getUuid())
        .addFieldOrRelation(field(recordType, "name"), Type.STRING.valueOf("fig")).build();

    List<WriteResult> results = Steps.asAdmin(() -> bean(VersionSpecificBehaviorFactory.class)
        .getWriteVersionSpecificBehavior(version, recordType.getUuid(), Map.of(), false, SESSION)
        .writeRecords(fig, new RecordWriteContext(ReplicaSourceWriteOrigin.SMART_SERVICE_WRITE_RECORDS),
            bean(RecordMutationActivityValidator.class), bean(ReplicatedRecordTypeLookup.class),
            bean(SourceTableUrnParser.class), SESSION));

    var output = results.get(0).getOutputs().get(0);
    // The output record map carries the generated id 2, not just the fields that were passed in.
    assertEquals(2, output.get(field(recordType, "id")).getValue());
    // The keys are compared as sets because their order is not part of what is checked.
    assertEquals(java.util.Set.of(field(recordType, "name"), field(recordType, "id")),
        new java.util.HashSet<>(java.util.Arrays.asList(output.getKeys())));
    assertEquals(Map.of(1, "apple", 2, "fig"), sourceRows(recordType));
    assertEquals(Map.of(1, "apple", 2, "fig"), replicaRows(recordType));
  }

  @ParameterizedTest
  @ValueSource(ints = {1, 2, 3, 4, 5, 6})
  void deletesFromTheSourceAndTheReplica(int version) throws Exception {
    SupportsReadOnlyReplicatedRecordType recordType = synced();

    List<WriteResult> results = Steps.asAdmin(() -> bean(VersionSpecificBehaviorFactory.class)
        .getDeleteVersionSpecificBehavior(version, SESSION)
        .deleteRecords(records(recordType, 2, null), bean(RecordMutationActivityValidator.class),
            bean(ReplicatedRecordTypeLookup.class), new RecordWriteContext(ReplicaSourceWriteOrigin.SMART_SERVICE_DELETE_RECORDS),
            bean(SourceTableUrnParser.class)));

    assertTrue(results.stream().allMatch(WriteResult::isSuccessful), () -> String.valueOf(results.get(0).getErrors()));
    assertEquals(Map.of(1, "apple"), sourceRows(recordType));
    assertEquals(Map.of(1, "apple"), replicaRows(recordType));
  }

  /** A record type synced from a new table holding 1 apple and 2 pear. */
  static SupportsReadOnlyReplicatedRecordType synced() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40))",
        "insert into " + table + " values (1, 'apple'), (2, 'pear')");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id");
    SyncedTypes.syncNow(recordType);
    return recordType;
  }

  /** Record maps of the record type from (id, name) pairs; a null name leaves the name out. */
  static Value<?> records(SupportsReadOnlyReplicatedRecordType recordType, Object... idsAndNames) {
    // Each pair fills one map, so an odd trailing element is ignored; for example (1, "apple", 4)
    // yields one map.
    Value<?>[] maps = new Value<?>[idsAndNames.length / 2];
    for (int i = 0; i < maps.length; i++) {
      // The id is cast to Integer, so a pair whose id is not an Integer throws ClassCastException.
      var builder = bean(RecordMapFactory.class).createValueBuilder(recordType.getUuid())
          .addFieldOrRelation(field(recordType, "id"), Type.INTEGER.valueOf((Integer) idsAndNames[2 * i]));
      if (idsAndNames[2 * i + 1] != null) {
        builder.addFieldOrRelation(field(recordType, "name"), Type.STRING.valueOf((String) idsAndNames[2 * i + 1]));
      }
      maps[i] = builder.build();
    }
    // A single pair gives a bare record map, while any other count, zero included, gives a list of
    // variants.
    return maps.length == 1 ? maps[0] : Type.LIST_OF_VARIANT.valueOf(java.util.Arrays.stream(maps)
        .map(com.torneno.core.data.Variant::new).toArray(com.torneno.core.data.Variant[]::new));
  }

  static Map<Object, Object> sourceRows(SupportsReadOnlyReplicatedRecordType recordType) throws Exception {
    // A TreeMap orders the rows by id; every key must then be comparable with the others, or put
    // throws.
    Map<Object, Object> rows = new TreeMap<>();
    // The URL, user and password are read from the settings file under records.source.<data
    // source>.
    String prefix = "records.source." + SyncedTypes.DATA_SOURCE + ".";
    try (Connection c = DriverManager.getConnection(SettingsFile.get(prefix + "url"), SettingsFile.get(prefix + "user"),
        SettingsFile.get(prefix + "password"));
        ResultSet r = c.createStatement().executeQuery("select id, name from " + recordType.getName())) {
      while (r.next()) {
        // getInt boxes to Integer, so these keys equal the int keys the tests pass to Map.of.
        rows.put(r.getInt(1), r.getString(2));
      }
    }
    return rows;
  }

  static Map<Object, Object> replicaRows(SupportsReadOnlyReplicatedRecordType recordType) {
    Map<Object, Object> rows = new TreeMap<>();
    // The ids that value returns must equal Integers for the comparison with the expected Map.of
    // to hold.
    SyncedTypes.syncedRows(recordType).forEach(row -> rows.put(value(recordType, row, "id"), value(recordType, row, "name")));
    return rows;
  }
}
