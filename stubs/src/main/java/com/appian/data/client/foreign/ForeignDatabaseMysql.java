// Replacement for the data service client.
package com.appian.data.client.foreign;

/** A MySQL or MariaDB external database. */
public final class ForeignDatabaseMysql extends ForeignDatabase {
  public ForeignDatabaseMysql(String connectionString) {
    super(connectionString);
  }
}
