// Replacement for the data service client.
package com.appian.data.client.foreign;

/** An external database that the service may read from. */
public abstract class ForeignDatabase {
  private final String connectionString;

  protected ForeignDatabase(String connectionString) {
    this.connectionString = connectionString;
  }

  public String getConnectionString() {
    return connectionString;
  }
}
