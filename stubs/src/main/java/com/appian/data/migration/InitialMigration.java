// Replacement for the data service client.
package com.appian.data.migration;

import com.appian.data.client.DataClient;

/** The first step of a migration path; it writes nothing. */
public class InitialMigration extends AdsMigration {
  public InitialMigration() {
    super("Initial schema version");
  }

  @Override
  public void run(DataClient client, long branchId) {
  }
}
