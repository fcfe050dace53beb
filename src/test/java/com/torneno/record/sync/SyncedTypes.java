/*
 * Helper used by the sync, schedule and write tests to build and drive synced record types against
 * a real source database reached with plain JDBC. create asks the RDBMS connector for a table's
 * columns, turns each into a record field config, and saves a RecordType and its RecordSourceCfg
 * in one transaction. It then reloads the type through the read-only lookup and only after that
 * broadcasts CREATE; update follows the same save, reload and broadcast order with UPDATE.
 * fullSync and syncNow start a full sync through two different entry points, while syncedRows and
 * value read results back from the data service.
 */
package com.torneno.record.sync;

import static com.torneno.record.RunningProgram.bean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.api.query.Query;
import com.torneno.common.config.SettingsFile;
import com.torneno.core.expr.portable.Type;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.Steps;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.service.BulkLoadEnqueuerService;
import com.torneno.record.service.BulkLoadService;
import com.torneno.record.service.RecordTypeUpdateInfo;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.events.RecordTypeDefinitionEventBroadcaster;
import com.torneno.record.service.events.RecordTypeDefinitionEventType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.type.refs.RecordsReplicaRef;

/**
 * Synced record types for the sync tests: a table in the source database records_source (plain
 * JDBC), and a record type whose source is that table, with one record field per column as the
 * RDBMS connector describes it, stored in the platform database and announced to the record type
 * observers as the host's designer does on create.
 */
public final class SyncedTypes {
  /**
   * This name serves both as the connector lookup key and as part of the settings keys. create
   * stores the source uuid as table@ followed by it.
   */
  public static final String DATA_SOURCE = "jdbc/RecordsSource";

  private SyncedTypes() {
  }

  /** Runs the statements in the source database. */
  public static void source(String... sql) {
    // Each call opens its own connection, closed with the statement by try-with-resources.
    // Statements run in order under the driver's default auto-commit, and the first failing one
    // stops the rest and is rethrown unchecked.
    try (Connection c = DriverManager.getConnection(setting("url"), setting("user"), setting("password"));
        Statement s = c.createStatement()) {
      for (String statement : sql) {
        s.execute(statement);
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A new table name in the source database. */
  public static String newTable() {
    // The leading t keeps the name a valid SQL identifier even when the hex digits start with a
    // number. The name takes 12 hex characters from the uuid with its dashes removed.
    return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
  }

  /** A synced record type on the source table, its record id the column idColumn. */
  public static SupportsReadOnlyReplicatedRecordType create(String table, String idColumn) throws Exception {
    // With no adjustment, the source config is stored exactly as built from the connector's
    // description.
    return create(table, idColumn, source -> { });
  }

  /** As {@link #create(String, String)}, with the source config adjusted before it is stored. */
  public static SupportsReadOnlyReplicatedRecordType create(String table, String idColumn, Consumer<RecordSourceCfg> adjust)
      throws Exception {
    // The factory's result is generic, so the cast to a connector of SourceField columns is
    // unchecked. getFields then lists the table's columns.
    @SuppressWarnings("unchecked")
    SourceSystemConnector<?, SourceField> connector = (SourceSystemConnector<?, SourceField>)
        bean(SourceSystemConnectorFactory.class).get(RecordSourceType.RDBMS_TABLE, DATA_SOURCE);
    List<RecordSourceFieldCfg> fields = new ArrayList<>();
    for (SourceField column : connector.getFields(table)) {
      RecordSourceFieldCfg field = new RecordSourceFieldCfg();
      field.setUuid(UUID.randomUUID().toString());
      field.setSourceFieldName(column.getName());
      field.setFieldName(column.getName());
      field.setDisplayName(column.getName());
      field.setSourceFieldType(column.getSourceFieldType());
      // The record field type comes from the connector's recommended type id, converted to a
      // qualified type name, so the column types decide the field types.
      field.setType(Type.typeOf(column.getRecommendedAppianTypeId()).getQNameAsString());
      // Only the column whose name equals idColumn becomes the record id. If no column matches, no
      // field is marked.
      field.setIsRecordId(column.getName().equals(idColumn));
      // Primary key columns count as unique even when the connector does not report them as
      // unique.
      field.setIsUnique(column.isUnique() || column.isPrimaryKey());
      fields.add(field);
    }
    String uuid = UUID.randomUUID().toString();
    // The record type and its source config are saved in one transaction, because the config needs
    // the id of the record type saved just before it.
    new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
      RecordType recordType = new RecordType();
      recordType.setUuid(uuid);
      recordType.setName(table);
      recordType.setPluralName(table);
      recordType.setUrlStub(table);
      // The source reference is an anonymous RecordsReplicaRef whose id and uuid are both null.
      // The real source is described by the RecordSourceCfg saved below.
      recordType.setSource(new RecordsReplicaRef() {
        @Override
        public Long getId() {
          return null;
        }

        @Override
        public String getUuid() {
          return null;
        }
      });
      bean(DaoContext.class).getSession().save(recordType);
      RecordSourceCfg source = new RecordSourceCfg();
      source.setUuid(UUID.randomUUID().toString());
      source.setFriendlyName(table);
      // The id is read only after the record type is saved, so the source config can point at it.
      source.setRecordTypeId(recordType.getId());
      source.setSourceType(RecordSourceType.RDBMS_TABLE);
      source.setSourceUuid(table + "@" + DATA_SOURCE);
      source.setFields(fields);
      // adjust runs after all defaults are set, so a test can override any of them, such as the
      // refresh schedule or skip-failure, before the config is stored.
      adjust.accept(source);
      bean(DaoContext.class).getSession().save(source);
    });
    // The type is reloaded after the transaction has committed, so the CREATE observers receive it
    // as the lookup reads it, including its stored source config.
    SupportsReadOnlyReplicatedRecordType created = get(uuid);
    Steps.asAdmin(() -> {
      bean(RecordTypeDefinitionEventBroadcaster.class).notify(RecordTypeDefinitionEventType.CREATE, created);
      return null;
    });
    return created;
  }

  /**
   * Changes the stored source of the record type and announces the update to the record type
   * observers; answers the updated record type.
   */
  public static SupportsReadOnlyReplicatedRecordType update(SupportsReadOnlyReplicatedRecordType existing,
      Consumer<RecordSourceCfg> change) throws Exception {
    // The source config is loaded by the id the existing type carries and changed inside the
    // transaction. There is no explicit save, so the change relies on the session persisting the
    // loaded entity on commit.
    new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(status -> change.accept(
        bean(DaoContext.class).getSession().get(RecordSourceCfg.class, existing.getSourceConfiguration().getId())));
    // The type is reloaded after commit, and both the old and the reloaded type go into the UPDATE
    // event.
    SupportsReadOnlyReplicatedRecordType updated = get(existing.getUuid());
    Steps.asAdmin(() -> {
      bean(RecordTypeDefinitionEventBroadcaster.class).notify(RecordTypeDefinitionEventType.UPDATE,
          RecordTypeUpdateInfo.createForUpdate(existing, updated, false));
      return null;
    });
    return updated;
  }

  /** A full sync of the record type, run now by the Quartz ReplicaLoadJob; waits for it to end. */
  public static void fullSync(SupportsReadOnlyReplicatedRecordType recordType) {
    // This goes through the enqueuer with a MANUAL_REQUEST cause and returns nothing. Callers
    // learn of a failure only from an exception or from the load event it leaves.
    bean(BulkLoadEnqueuerService.class).loadAllRecordRows(recordType,
        bean(ReplicaLoadContextBuilderFactory.class).create().cause(ReplicaLoadCause.MANUAL_REQUEST).build());
  }

  /**
   * A full sync of the record type by the sync service that ReplicaLoadJob runs, called at once
   * (without waiting for the Quartz trigger and the sync poller); fails unless it succeeds.
   */
  public static void syncNow(SupportsReadOnlyReplicatedRecordType recordType) {
    // Calls the sync service directly by uuid. An unsuccessful result becomes an
    // IllegalStateException whose cause is the sync's exception.
    ReplicaLoadResult result = bean(BulkLoadService.class).loadAllRecordRows(recordType.getUuid(),
        bean(ReplicaLoadContextBuilderFactory.class).create().cause(ReplicaLoadCause.MANUAL_REQUEST).build());
    if (!result.wasSuccessful()) {
      throw new IllegalStateException("The sync failed", result.getException());
    }
  }

  /** The record type as the sync code reads it. */
  public static SupportsReadOnlyReplicatedRecordType get(String uuid) throws Exception {
    return Steps.asAdmin(() -> bean(ReplicatedRecordTypeLookup.class).getByUuid_readOnly(uuid));
  }

  /** The uuid of the record field on the column. */
  public static String field(SupportsReadOnlyReplicatedRecordType recordType, String column) {
    // Searches source and custom fields by source column name. An unknown column fails in
    // orElseThrow, and with duplicate names the first match wins.
    return recordType.getSourceConfiguration().getSourceAndCustomFieldsReadOnly().stream()
        .filter(f -> f.getSourceFieldName().equals(column)).findFirst().orElseThrow().getUuid();
  }

  /** The synced rows of the record type in the data service (its live table), keyed by column. */
  public static List<Map<String, Object>> syncedRows(SupportsReadOnlyReplicatedRecordType recordType) {
    // Queries the whole live table with no filter, so the list holds every synced row in whatever
    // order the data service answers.
    return bean(DataClientSingletonSupplier.class).get()
        .query(Query.target(AdsSyncTableRefs.getLiveTableRefForRecordType(recordType.getUuid()))).execute();
  }

  /** The synced value of the column in the row. */
  public static Object value(SupportsReadOnlyReplicatedRecordType recordType, Map<String, Object> row, String column) {
    // Row keys are field uuids in lower case, so the column is first mapped to its field uuid.
    // Locale.ROOT keeps the lower-casing free of locale-specific rules.
    return row.get(field(recordType, column).toLowerCase(Locale.ROOT));
  }

  private static String setting(String key) {
    // The key is records.source. plus DATA_SOURCE plus a dot and then url, user or password.
    return SettingsFile.get("records.source." + DATA_SOURCE + "." + key);
  }
}
