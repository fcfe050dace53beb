package com.torneno.record.sources;

import static com.torneno.record.RunningProgram.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.appian.data.client.foreign.ForeignDatabase;
import com.appian.data.client.foreign.ForeignDatabasePostgres;
import com.torneno.record.Steps;
import com.torneno.record.datasync.error.SourceSchemaMismatchException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.external.ExternalDatabaseCredentialsSupplier;
import com.torneno.record.sources.schema.SyncedRecordTypeSourceValidator;
import com.torneno.record.sync.SyncedTypes;

/**
 * Job 17: the external database credentials of the configured source systems, and the validation
 * of a synced record type against its source table's schema.
 */
class SourceValidationTest {

  @Test
  void suppliesTheSourceDatabaseCredentials() {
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
    Steps.asAdmin(() -> {
      validator(recordType).validateSyncedSource(recordType);
      return null;
    });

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

  static SyncedRecordTypeSourceValidator validator(SupportsReadOnlyReplicatedRecordType recordType) {
    return bean(SyncedRecordTypeValidationSupplier.class).getSyncedRecordTypeSourceValidator(recordType);
  }
}
