/*
 * Turns a data source and the connection properties read from its URL into a description of a
 * foreign database.
 */
package com.torneno.record.sources.external;

import com.appian.data.client.foreign.ForeignDatabase;
import com.torneno.rdbms.datasource.DataSourceConnectionInfo;
import com.torneno.rdbms.datasource.DatabaseType;
import java.util.Optional;

/**
 * Builds the data service's description of an external (source) database of the types it supports.
 */
public interface ExternalDatabaseBuilder {
  /**
   * Empty when no description can be built for this data source.
   */
  Optional<ForeignDatabase> build(DataSourceConnectionInfo dataSource, ExternalDatabaseConnectionProperties connectionProperties);

  /**
   * Callers check this before using build for a given database type.
   */
  boolean isDatabaseSupported(DatabaseType databaseType);
}
