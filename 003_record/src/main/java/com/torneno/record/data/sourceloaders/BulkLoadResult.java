/*
 * Accumulates row counts read and written across batches, together with a rolling-sync flag and a
 * map of invalid-value counts per metric category. Callers add each batch's counts through the add
 * methods, which sum into running totals that start at zero. The metric map starts empty, and its
 * getter returns the held map itself.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.record.metrics.RecordAdsInvalidValueMetricCategory;

import java.util.HashMap;
import java.util.Map;

/**
 * Data container for aggregated read and written rows and invalid value metric counts
 */
final class BulkLoadResult {
  private int numRowsRead = 0;
  private int numRowsWritten = 0;
  private boolean usedRollingSync;
  private Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts = new HashMap<>();

  public BulkLoadResult(boolean usedRollingSync) {
   this.usedRollingSync = usedRollingSync;
  }

  public int getNumRowsRead() {
    return numRowsRead;
  }

  public int getNumRowsWritten() {
    return numRowsWritten;
  }

  public Map<RecordAdsInvalidValueMetricCategory, Integer> getInvalidValueMetricCounts() {
    return invalidValueMetricCounts;
  }

  /**
   * Replaces the whole map rather than merging into it, so counts held before the call are
   * dropped.
   */
  public void setInvalidValueMetricCounts(Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts) {
    this.invalidValueMetricCounts = invalidValueMetricCounts;
  }

  public void addNumRowsRead(int numRowsInBatch) {
    numRowsRead += numRowsInBatch;
  }

  public void addNumRowsWritten(int numRowsInBatch) {
    numRowsWritten += numRowsInBatch;
  }

  public boolean usedRollingSync() {
    return usedRollingSync;
  }
}
