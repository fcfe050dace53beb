package com.torneno.record.queryperformancemonitor.config;

/**
 * Tuning values for Query Performance Monitor storage and buffering. Units differ by getter:
 * retention is in days, intervals are in milliseconds, and row limits and batch sizes are plain
 * counts.
 */
public interface QueryPerformanceMonitorCustomPropertyConfig {
    // The length of time (in days) after which Query Performance Monitor data will be deleted from the DB.
    int getQueryPerformanceMonitorNumberOfDaysRetained();

    // The limit for how many rows of query summary data can be in the database at one time.
    int getQueryPerformanceMonitorQuerySummaryRowLimit();

    // The length of time (in milliseconds) between scheduled writes of QPM data.
    long getQueryPerformanceMonitorStandardWriteScheduleIntervalMs();

    // The length of time (in milliseconds) between immediate writes of QPM data.
    long getQueryPerformanceMonitorImmediateWriteIntervalMs();

    // The limit for how many rows of query data can be in the buffer at one time.
    int getQueryPerformanceMonitorBufferSizeLimit();

    // The interval (in milliseconds) at which the amount of query data in the buffer is checked.
    long getQueryPerformanceMonitorBufferSizeCheckIntervalMs();

    // The size of batches to be deleted during cleanup.
    int getQueryPerformanceMonitorDeleteBatchSize();
}
