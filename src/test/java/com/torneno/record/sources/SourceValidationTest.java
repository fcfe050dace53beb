/*
 * Covers the supplier of external database credentials and the validator of a synced record type
 * against its source. Each validation runs through Steps.asAdmin with a validator fetched anew for
 * the record type. Schema changes are made to the source table after the record type is created,
 * so its stored fields and the live table drift apart. A source filter that names a missing
 * column, or that is not a logical expression, is refused by the validator and also makes a sync
 * fail.
 */
package com.torneno.record.sources;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.appian.data.client.foreign.ForeignDatabase;
import com.appian.data.client.foreign.ForeignDatabasePostgres;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.Steps;
import com.torneno.record.datasync.error.SourceFilterInvalidException;
import com.torneno.record.datasync.error.SourceSchemaMismatchException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.external.ExternalDatabaseCredentialsSupplier;
import com.torneno.record.sources.schema.SchemaMismatchType;
import com.torneno.record.sources.schema.SyncedRecordTypeSourceValidator;
import com.torneno.record.sync.SyncedTypes;

/**
 * Job 17: the external database credentials of the configured source systems, and the validation
 * of a synced record type against its source table's schema.
 */
class SourceValidationTest {

  @Test
  void suppliesTheSourceDatabaseCredentials() {
    // The supplier returns databases keyed by source system key. The entry for the program's data
    // source is cast to the Postgres variant, and the cast throws if it is another kind.
    Map<String, ForeignDatabase> databases = bean(ExternalDatabaseCredentialsSupplier.class).get();
    ForeignDatabasePostgres source = (ForeignDatabasePostgres) databases.get(SyncedTypes.DATA_SOURCE);
    assertEquals("records_source", source.getDatabaseName());
    assertEquals("host=localhost port=55432 user=records password=records", source.getConnectionString());
  }

  @Test
  void aRecordTypeNoLongerMatchingItsSourceIsRefused() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (id integer primary key, name varchar(40), amount integer)");
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "id");
    // asAdmin takes a value-returning callable, hence the null return; this first validation
    // passes because the table still matches its creation.
    Steps.asAdmin(() -> {
      validator(recordType).validateSyncedSource(recordType);
      return null;
    });

    // Only the column type changes, from integer to boolean, and that alone makes validation
    // refuse; dropping the column afterwards is refused too.
    SyncedTypes.source("alter table " + table + " alter column amount type boolean using amount > 0");
    assertThrows(SourceSchemaMismatchException.class, () -> Steps.asAdmin(() -> {
      validator(recordType).validateSyncedSource(recordType);
      return null;
    }));
    SyncedTypes.source("alter table " + table + " drop column amount");
    assertThrows(SourceSchemaMismatchException.class, () -> Steps.asAdmin(() -> {
      validator(recordType).validateSyncedSource(recordType);
      return null;
    }));
  }

  /**
   * A source filter on qty > 5 syncs only the matching rows; one on a column that is not there, or
   * a plain number, is refused.
   */
  @Test
  void aSourceFilterLimitsTheSyncAndOneOnAMissingColumnIsRefused() throws Exception {
    String table = SyncedTypes.newTable();
    SyncedTypes.source("create table " + table + " (pid integer primary key, pname varchar(40), qty integer)",
        "insert into " + table + " values (1, 'bolt', 3), (2, 'nut', 8), (3, 'gear', 12)");
    // The filter keeps rows with qty > 5: of qty 3, 8 and 12, pids 2 and 3 pass, which the next
    // assert checks after a sync.
    SupportsReadOnlyReplicatedRecordType recordType = SyncedTypes.create(table, "pid",
        source -> source.setSourceFilterExpr(qtyFilter("qty")));

    SyncedTypes.syncNow(recordType);
    assertEquals(Set.of(2, 3), SyncedTypes.syncedRows(recordType).stream()
        .map(row -> SyncedTypes.value(recordType, row, "pid")).collect(Collectors.toSet()));

    // The updated record type's filter names "quantity", which the table lacks, so the first
    // filter mismatch reported is MISSING.
    SupportsReadOnlyReplicatedRecordType missing = SyncedTypes.update(recordType,
        source -> source.setSourceFilterExpr(qtyFilter("quantity")));
    SourceFilterInvalidException refused = assertThrows(SourceFilterInvalidException.class, () -> Steps.asAdmin(() -> {
      validator(missing).validateSyncedSource(missing);
      return null;
    }));
    assertEquals(SchemaMismatchType.MISSING, refused.getSourceFilterMismatches().get(0).getMismatchType());

    // A bare number is a valid expression but not a logical one. It is refused with
    // LOGICAL_EXPRESSION_EXPECTED, and syncNow fails with IllegalStateException whose cause is
    // that same kind of exception.
    SupportsReadOnlyReplicatedRecordType number = SyncedTypes.create(table, "pid", source -> source.setSourceFilterExpr("42"));
    refused = assertThrows(SourceFilterInvalidException.class, () -> Steps.asAdmin(() -> {
      validator(number).validateSyncedSource(number);
      return null;
    }));
    assertEquals(SourceFilterInvalidException.Reason.LOGICAL_EXPRESSION_EXPECTED, refused.getReason());
    Throwable syncFailure = assertThrows(IllegalStateException.class, () -> SyncedTypes.syncNow(number)).getCause();
    assertEquals(SourceFilterInvalidException.Reason.LOGICAL_EXPRESSION_EXPECTED,
        ((SourceFilterInvalidException) syncFailure).getReason());
  }

  /**
   * Builds the filter text from type constructors in the Type.NAMESPACE namespace: an AND logical
   * expression holding one QueryFilter of column > 5. The column is inserted unescaped, so it must
   * not contain a double quote.
   */
  private static String qtyFilter(String column) {
    String ns = "{" + Type.NAMESPACE + "}";
    return "type!" + ns + "LogicalExpression(operator: \"AND\", logicalExpressionOrFilterOrSearch: {type!" + ns
        + "QueryFilter(field: \"" + column + "\", operator: \">\", value: 5)})";
  }

  /**
   * Package-private and static so other tests can share it; each call asks the supplier for a
   * validator for the given record type.
   */
  static SyncedRecordTypeSourceValidator validator(SupportsReadOnlyReplicatedRecordType recordType) {
    return bean(SyncedRecordTypeValidationSupplier.class).getSyncedRecordTypeSourceValidator(recordType);
  }
}
