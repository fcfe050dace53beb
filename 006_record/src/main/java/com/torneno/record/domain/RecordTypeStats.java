/*
 * Holds three record type counts fixed at construction and exposes them through getters and
 * toString.
 */
package com.torneno.record.domain;

/**
 * Aggregated counts of record types: the total, and those backed by process models
 * and by data store entities.
 */
public class RecordTypeStats {
  private final long recordTypeCount;
  private final long processModelRecordTypeCount;
  private final long dataStoreEntityRecordTypeCount;

  public RecordTypeStats(long recordTypeCount, long processModelRecordTypeCount, long dataStoreEntityRecordTypeCount) {
    this.recordTypeCount = recordTypeCount;
    this.processModelRecordTypeCount = processModelRecordTypeCount;
    this.dataStoreEntityRecordTypeCount = dataStoreEntityRecordTypeCount;
  }

  public long getRecordTypeCount() {
    return recordTypeCount;
  }

  public long getProcessModelRecordTypeCount() {
    return processModelRecordTypeCount;
  }

  public long getDataStoreEntityRecordTypeCount() {
    return dataStoreEntityRecordTypeCount;
  }

  @Override
  public String toString() {
    // Labels the counts total, pmrtCount and dsertCount, in constructor order.
    return "RecordTypeStatistics [total=" + recordTypeCount + ", pmrtCount=" + processModelRecordTypeCount
        + ", dsertCount=" + dataStoreEntityRecordTypeCount + "]";
  }
}
