/*
 * Creates RdbmsDataWriter instances for a connector, write context and sync config, either from
 * the connector alone or with a supplied JDBC template and key holder supplier.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.schema.SyncConfig;

import java.util.function.Supplier;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.KeyHolder;

public interface RdbmsDataWriterFactory {
  RdbmsDataWriter create(
    RdbmsSourceSystemConnector rdbmsConnector,
    RecordWriteContext context,
    SyncConfig syncConfig
  );

  /**
   * Overload for callers that supply the database type, template and key holder supplier.
   */
  RdbmsDataWriter create(
    RdbmsSourceSystemConnector rdbmsConnector,
    RecordWriteContext context,
    DatabaseType databaseType,
    JdbcTemplate jdbcTemplate,
    Supplier<KeyHolder> keyHolderSupplier,
    SyncConfig syncConfig
  );
}
