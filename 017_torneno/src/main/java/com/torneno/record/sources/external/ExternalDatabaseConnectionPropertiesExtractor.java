/*
 * The interface for reading connection properties from the URLs of the database types an
 * implementation supports.
 */
package com.torneno.record.sources.external;

import com.torneno.rdbms.datasource.DatabaseType;
import java.util.Optional;

/**
 * Reads the connection properties from the connection URLs of the database types it supports.
 */
public interface ExternalDatabaseConnectionPropertiesExtractor {
  /** Empty when the URL has a form that is not supported. */
  Optional<ExternalDatabaseConnectionProperties> extract(String connectionUrl);

  /**
   * Callers check this before using extract for a given database type.
   */
  boolean isDatabaseSupported(DatabaseType databaseType);
}
