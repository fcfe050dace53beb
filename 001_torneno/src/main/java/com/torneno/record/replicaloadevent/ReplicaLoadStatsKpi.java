/*
 * Mutable holder for four sync counts: total, failed, warning and completed. Each is a long that
 * starts at zero and changes only through its own setter.
 */
package com.torneno.record.replicaloadevent;

public class ReplicaLoadStatsKpi {
  /**
   * No setter links total to the other three counts, and nothing here checks that they add up.
   */
  private long total;
  private long failedSyncs;
  private long warningSyncs;
  private long completedSyncs;

  public long getTotal() {
    return total;
  }

  public void setTotal(long total) {
    this.total = total;
  }

  public long getFailedSyncs() {
    return failedSyncs;
  }

  public void setFailedSyncs(long failedSyncs) {
    this.failedSyncs = failedSyncs;
  }

  public long getWarningSyncs() {
    return warningSyncs;
  }

  public void setWarningSyncs(long warningSyncs) {
    this.warningSyncs = warningSyncs;
  }

  public long getCompletedSyncs() {
    return completedSyncs;
  }

  public void setCompletedSyncs(long completedSyncs) {
    this.completedSyncs = completedSyncs;
  }
}
