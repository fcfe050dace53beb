package com.torneno.record.queryperformancemonitor.service;

/**
 * Cleans up Query Performance Monitor data.
 */
public interface QueryMonitorCleanupService {
    /**
     * Cleans up Query Performance Monitor data older than the configured retention period, and ensures the amount of stored data does not exceed a specified limit.
     */
    void cleanUpQueryPerformanceData();
}
