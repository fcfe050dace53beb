/*
 * Read-only view of how to reach one data source, identified by getUuid;
 * DataSourceConnectionInfoProviderImpl builds such instances from settings.
 */
package com.torneno.rdbms.datasource;

/**
 * How to connect to one configured data source.
 */
public interface DataSourceConnectionInfo {
  String getUuid();

  DatabaseType getDatabaseType();

  String getConnectionUrl();

  String getUsername();

  String getPassword();

  /** Extra connection properties as text, or null. */
  String getProperties();

  boolean isOAuthConfigured();
}
