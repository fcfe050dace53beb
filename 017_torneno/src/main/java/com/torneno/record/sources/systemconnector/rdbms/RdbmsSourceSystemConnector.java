/*
 * Gives readers and writers of a relational source its data source, its database type and version,
 * and the query timeout they apply to every statement.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.sources.schema.rdbms.RdbmsSourceField;
import com.torneno.record.sources.schema.rdbms.RdbmsSourceTable;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import java.sql.SQLException;
import javax.sql.DataSource;

/**
 * A connector to a relational source database, which readers and writers reach through its
 * data source.
 */
public interface RdbmsSourceSystemConnector extends SourceSystemConnector<RdbmsSourceTable, RdbmsSourceField> {
  DataSource getDataSource();

  /**
   * Unlike getRdbmsMetadata, this may throw SQLException.
   */
  DatabaseType getDatabaseType() throws SQLException;

  RdbmsMetadata getRdbmsMetadata();

  /** The timeout of every query run against the source, in seconds. */
  int getQueryTimeoutSeconds();
}
