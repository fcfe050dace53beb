/*
 * Builds RdbmsDataWriter instances that use the translator given at construction. The short create
 * overload derives the database type over a live connection, builds a JdbcTemplate over the
 * connector's data source and supplies a fresh GeneratedKeyHolder per insert. It then delegates to
 * the full overload, which calls the writer's constructor.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.data.persist.SourceDataWriter;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.schema.SyncConfig;

import java.sql.SQLException;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class RdbmsDataWriterFactoryImpl implements RdbmsDataWriterFactory {

  private static final Logger LOG = Logger.getLogger(RdbmsDataWriterFactoryImpl.class);

  private final RdbmsExceptionTranslator rdbmsExceptionTranslator;

  public RdbmsDataWriterFactoryImpl(RdbmsExceptionTranslator rdbmsExceptionTranslator) {
    this.rdbmsExceptionTranslator = rdbmsExceptionTranslator;
  }

  @Override
  public RdbmsDataWriter create(
    RdbmsSourceSystemConnector rdbmsConnector,
    RecordWriteContext context,
    SyncConfig syncConfig
  ) {
    // The database type is derived first, so an unreachable database fails here before a template
    // or writer is made.
    return create(
      rdbmsConnector,
      context,
      deriveDatabaseType(rdbmsConnector.getDataSource()),
      new JdbcTemplate(rdbmsConnector.getDataSource()),
      GeneratedKeyHolder::new,
      syncConfig
    );
  }

  @Override
  public RdbmsDataWriter create(
    RdbmsSourceSystemConnector rdbmsConnector,
    RecordWriteContext context,
    DatabaseType databaseType,
    JdbcTemplate jdbcTemplate,
    Supplier<KeyHolder> keyHolderSupplier,
    SyncConfig syncConfig
  ) {
    // The factory's translator becomes the writer's exception translator, and the writer reads its
    // own database type from the connector's metadata.
    return new RdbmsDataWriter(
      rdbmsConnector,
      context,
      jdbcTemplate,
      keyHolderSupplier,
      rdbmsExceptionTranslator,
      syncConfig
    );
  }

  /**
   * A SQLException while reading the type is logged at info level and rethrown as
   * SourceDataWriterException with a connection message.
   */
  private DatabaseType deriveDatabaseType(DataSource dataSource) {
    try {
      return RdbmsConnector.getDatabaseType(dataSource);
    } catch (SQLException e) {
      LOG.info("Unable to derive database type", e);
      throw new SourceDataWriter.SourceDataWriterException("Unable to connect to database", e);
    }
  }
}
