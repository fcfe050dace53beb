/*
 * Records how long scheduled syncs wait in a queue, in seconds, into one static Prometheus
 * histogram.
 */
package com.torneno.record.metrics;

import io.prometheus.client.Histogram;

public final class RecordScheduledSyncQueueTimeLogger {

    /**
     * A 45-second wait counts first in le=60; waits above 7200 seconds land only in +Inf.
     */
    private static final double[] RECORD_SYNC_QUEUE_TIME_BUCKETS_SECONDS = {30.0, 60.0, 300.0, 900.0, 1800.0, 3600.0, 7200.0};
    private static final String APPIAN_NAMESPACE = "appian";
    private static final String RECORD_SUBSYSTEM = "record";

    /**
     * This histogram is built directly rather than through the record metrics helper.
     */
    private static final Histogram recordSyncQueueTimes = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(RECORD_SUBSYSTEM)
        .name("scheduled_sync_queue_time_seconds")
        .buckets(RECORD_SYNC_QUEUE_TIME_BUCKETS_SECONDS)
        .help("Scheduled sync queue wait time in seconds.")
        .register();

    private RecordScheduledSyncQueueTimeLogger() {
    }

    public static void logScheduledSyncQueueTime(final long responseTimeInSeconds) {
        // The long is widened to double, so only whole seconds are recorded.
        recordSyncQueueTimes.observe(responseTimeInSeconds);
    }
}
