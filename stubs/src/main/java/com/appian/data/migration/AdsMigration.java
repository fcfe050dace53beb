// Replacement for the data service client.
package com.appian.data.migration;

import com.appian.data.client.DataClient;
import com.appian.data.client.QueryOnlyDataClient;

/**
 * One step of a schema's migration path. setup reads
 * what it needs; run writes in the given branch, which is merged when the step succeeds.
 */
public abstract class AdsMigration {
  private final String description;

  protected AdsMigration(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public void setup(QueryOnlyDataClient client) {
  }

  public abstract void run(DataClient client, long branchId);
}
