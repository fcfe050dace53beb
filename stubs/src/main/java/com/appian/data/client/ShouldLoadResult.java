// Replacement for the data service client.
package com.appian.data.client;

/** Whether the service has room to load more rows. */
public final class ShouldLoadResult {
  private final boolean shouldLoad;
  private final long rowsAvailable;

  public ShouldLoadResult(boolean shouldLoad, long rowsAvailable) {
    this.shouldLoad = shouldLoad;
    this.rowsAvailable = rowsAvailable;
  }

  public boolean shouldLoad() {
    return shouldLoad;
  }

  public long getRowsAvailable() {
    return rowsAvailable;
  }
}
