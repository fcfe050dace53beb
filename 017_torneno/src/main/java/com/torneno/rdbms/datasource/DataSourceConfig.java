/*
 * Read-only contract; implementations decide where the key and the type come from.
 */
package com.torneno.rdbms.datasource;

/**
 * The platform's primary data source: its JNDI key and database type.
 */
public interface DataSourceConfig {
  String getPrimaryDataSourceKey();

  DatabaseType getPrimaryDatabaseType();
}
