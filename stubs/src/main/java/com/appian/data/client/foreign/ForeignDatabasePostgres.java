// Replacement for the data service client.
package com.appian.data.client.foreign;

/** A PostgreSQL external database. */
public final class ForeignDatabasePostgres extends ForeignDatabase {
  private final String databaseName;

  public ForeignDatabasePostgres(String connectionString, String databaseName) {
    super(connectionString);
    this.databaseName = databaseName;
  }

  public String getDatabaseName() {
    return databaseName;
  }
}
