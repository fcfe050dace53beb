/*
 * Supplies retry timing settings for record data sync: initial and maximum delays in minutes,
 * backoff ratios, a batch retry delay in seconds, and a batch read retry cap.
 */
package com.torneno.record.sources.schedule.retry;

public interface RecordDataSyncRetryConfiguration {
    int getMaxDelayMinutes();

    double getBackoffRatio();

    double getFinalizeBulkLoadBackoffRatio();

    int getInitialDelayMinutes();

    int getBatchRetryInitialDelaySeconds();

    int getMaxBatchReadRetryCount();

    /** The older name of getMaxBatchReadRetryCount (same maxBatchRetryCount setting). */
    default int getMaxBatchRetryCount() {
        return getMaxBatchReadRetryCount();
    }
}
