/*
 * Sets up the orders type from WriteRecordsTest.synced plus two freshly synced tables: an
 * event-type table with one row and an events table. It links them with two relationships and an
 * events configuration, writes two order records, and checks both the order rows and the event
 * rows in the source. The relationships and the config are saved directly through the session in
 * one transaction, using field uuids found by SyncedTypes.field. Results are read back with plain
 * JDBC in eventRows and through the data service for the synced event rows.
 */
package com.torneno.record.write;

import static com.torneno.record.RunningProgram.bean;
import static com.torneno.record.sync.SyncedTypes.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.torneno.common.config.SettingsFile;
import com.torneno.core.expr.portable.Type;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.Steps;
import com.torneno.record.activity.RecordMutationActivityValidator;
import com.torneno.record.activity.VersionSpecificBehaviorFactory;
import com.torneno.record.activity.WriteResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.entities.RecordEventsCfgEntity;
import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.record.sync.SyncedTypes;

/**
 * Job 20: a write of records of a record type with an events configuration that captures events
 * generates one event record for each written record (RecordEventsValidatorImpl,
 * RecordEventGeneratorImpl), written with it to the event table of the same source.
 */
class RecordEventsTest {

  @Test
  void aWriteThatCapturesEventsWritesOneEventPerRecord() throws Exception {
    SupportsReadOnlyReplicatedRecordType orders = WriteRecordsTest.synced();
    String types = SyncedTypes.newTable();
    String events = SyncedTypes.newTable();
    // Event type 1, created, is the only type. The events table uses a serial id, so the write can
    // insert event rows without supplying ids.
    SyncedTypes.source("create table " + types + " (id integer primary key, name varchar(40))",
        "insert into " + types + " values (1, 'created')",
        "create table " + events + " (id serial primary key, order_id integer, type_id integer, by_user varchar(40),"
            + " at timestamp)");
    SupportsReadOnlyReplicatedRecordType type = SyncedTypes.create(types, "id");
    SupportsReadOnlyReplicatedRecordType event = SyncedTypes.create(events, "id");
    // Both new record types are synced before any relationship or config refers to them.
    SyncedTypes.syncNow(type);
    SyncedTypes.syncNow(event);
    String eventRelationship = UUID.randomUUID().toString();
    String typeRelationship = UUID.randomUUID().toString();
    new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
      // Orders relate one-to-many to events, from id to order_id. Events relate many-to-one to
      // types, from type_id to id. These are the two relationships the events config names.
      bean(DaoContext.class).getSession().save(relationship(eventRelationship, RelationshipType.ONE_TO_MANY, orders,
          "id", event, "order_id"));
      bean(DaoContext.class).getSession().save(relationship(typeRelationship, RelationshipType.MANY_TO_ONE, event,
          "type_id", type, "id"));
      RecordEventsCfgEntity cfg = new RecordEventsCfgEntity();
      cfg.setUuid(UUID.randomUUID().toString());
      cfg.setBaseRecordTypeUuid(orders.getUuid());
      cfg.setEventRecordTypeUuid(event.getUuid());
      cfg.setEventTypeRecordTypeUuid(type.getUuid());
      cfg.setEventRelationshipUuid(eventRelationship);
      cfg.setEventTypeRelationshipUuid(typeRelationship);
      // The user and timestamp fields are named by field uuids of the events type, looked up by
      // column name.
      cfg.setEventUserFieldUuid(field(event, "by_user"));
      cfg.setEventTimestampFieldUuid(field(event, "at"));
      bean(DaoContext.class).getSession().save(cfg);
    });

    // Write behaviour version 6 is used for the orders type. The map gives each generated event
    // type_id 1 and by_user ADMIN, keyed by the events type's field uuids.
    List<WriteResult> results = Steps.asAdmin(() -> bean(VersionSpecificBehaviorFactory.class)
        .getWriteVersionSpecificBehavior(6, orders.getUuid(), Map.of(field(event, "type_id"), Type.INTEGER.valueOf(1),
            field(event, "by_user"), Type.STRING.valueOf(Steps.ADMIN)), true, WriteRecordsTest.SESSION)
        .writeRecords(WriteRecordsTest.records(orders, 1, "red apple", 4, "fig"),
            new RecordWriteContext(ReplicaSourceWriteOrigin.SMART_SERVICE_WRITE_RECORDS),
            bean(RecordMutationActivityValidator.class), bean(ReplicatedRecordTypeLookup.class),
            bean(SourceTableUrnParser.class), WriteRecordsTest.SESSION));

    // The message supplier reports the first result's errors only when the assertion fails.
    assertTrue(results.stream().allMatch(WriteResult::isSuccessful), () -> String.valueOf(results.get(0).getErrors()));
    // The write sets record 1 to red apple and adds 4 as fig, leaving 2 pear as it was.
    assertEquals(Map.of(1, "red apple", 2, "pear", 4, "fig"), WriteRecordsTest.sourceRows(orders));
    // Two written records give two event rows, ordered by order id 1 then 4, each with type 1 and
    // the admin user.
    assertEquals(List.of("1 1 " + Steps.ADMIN, "4 1 " + Steps.ADMIN), eventRows(events));
    // The synced copy of the events table also holds both new events, so the write reaches the
    // data service as well as the source.
    assertEquals(2, SyncedTypes.syncedRows(event).size());
  }

  private static RecordRelationshipCfg relationship(String uuid, RelationshipType relationshipType,
      SupportsReadOnlyReplicatedRecordType source, String sourceColumn, SupportsReadOnlyReplicatedRecordType target,
      String targetColumn) {
    RecordRelationshipCfg cfg = new RecordRelationshipCfg();
    cfg.setUuid(uuid);
    // The relationship name is the first 8 characters of its uuid.
    cfg.setRelationshipName(uuid.substring(0, 8));
    cfg.setRelationshipType(relationshipType);
    // The source side is given by id only, the target side by both id and uuid. Both field uuids
    // are resolved from column names.
    cfg.setSourceRecordTypeId(source.getId());
    cfg.setSourceRecordTypeFieldUuid(field(source, sourceColumn));
    cfg.setTargetRecordTypeId(target.getId());
    cfg.setTargetRecordTypeUuid(target.getUuid());
    cfg.setTargetRecordTypeFieldUuid(field(target, targetColumn));
    return cfg;
  }

  /** The event rows in the source: order id, event type id and user, by order id. */
  private static List<String> eventRows(String table) throws Exception {
    List<String> rows = new ArrayList<>();
    String prefix = "records.source." + SyncedTypes.DATA_SOURCE + ".";
    // Opens a separate JDBC connection using the same settings keys that SyncedTypes builds. The
    // connection and result set close through try-with-resources.
    try (Connection c = DriverManager.getConnection(SettingsFile.get(prefix + "url"), SettingsFile.get(prefix + "user"),
        SettingsFile.get(prefix + "password"));
        ResultSet r = c.createStatement().executeQuery("select order_id, type_id, by_user from " + table + " order by order_id")) {
      while (r.next()) {
        // Each row is formatted as order id, type id and user joined by single spaces, so order 1
        // with type 1 reads 1 1 followed by the user name.
        rows.add(r.getInt(1) + " " + r.getInt(2) + " " + r.getString(3));
      }
    }
    return rows;
  }
}
