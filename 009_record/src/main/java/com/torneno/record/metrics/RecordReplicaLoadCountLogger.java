/*
 * Counts replica-load activity in Prometheus counters, most of them split by one label that
 * carries the load cause. Every counter is a static field registered once when the class is
 * initialised, so all instances of the logger add to the same series. A static block creates
 * labelled children ahead of time so those series read zero before anything happens. Each public
 * method then looks up the child for the given cause and adds the passed count to it.
 */
package com.torneno.record.metrics;

import static com.torneno.record.metrics.RecordPrometheusMetricsHelper.buildRecordCounter;

import com.torneno.record.service.ReplicaLoadCause;

import io.prometheus.client.Counter;

import java.util.stream.Stream;

public final class RecordReplicaLoadCountLogger {
    /**
     * The single label name shared by every labelled counter below, so each labels(...) call must
     * pass exactly one value.
     */
    private static final String LABEL_REPLICA_LOAD_CAUSE = "replica_load_cause";

    private static final Counter COUNTER_RECORD_REPLICA_LOAD_ROW = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.TOTAL_ROWS_LOADED.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.TOTAL_ROWS_LOADED.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    private static final Counter COUNTER_RECORD_REPLICA_LOAD_CELL = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.TOTAL_CELLS_LOADED.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.TOTAL_CELLS_LOADED.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    private static final Counter COUNTER_RECORD_REPLICA_LOAD_SOURCE_ROWS = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.TOTAL_ROWS_FETCHED.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.TOTAL_ROWS_FETCHED.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    private static final Counter COUNTER_RECORD_REPLICA_LOAD_SOURCE_CELLS = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.TOTAL_CELLS_FETCHED.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.TOTAL_CELLS_FETCHED.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    private static final Counter COUNTER_RECORD_REPLICA_QUEUE_PKS_PROCESSED = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.QUEUE_PKS_PROCESSED.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.QUEUE_PKS_PROCESSED.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    private static final Counter COUNTER_RECORD_REPLICA_LOAD_RETRIED = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_RETRIED_COUNT.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.REPLICA_LOAD_RETRIED_COUNT.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    private static final Counter COUNTER_RECORD_REPLICA_LOAD_ABORTED = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_ABORTED_COUNT.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.REPLICA_LOAD_ABORTED_COUNT.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    private static final Counter COUNTER_RECORD_REPLICA_LOAD_FAILED = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.REPLICA_LOAD_FAILED_COUNT.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.REPLICA_LOAD_FAILED_COUNT.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    /**
     * The only counter without the cause label, so logReplicaObjectsReaped increments it directly
     * and it has no per-cause series.
     */
    private static final Counter COUNTER_RECORD_REPLICA_REAPED_OBJECTS = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.REPLICA_REAPED_OBJECT_COUNT.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.REPLICA_REAPED_OBJECT_COUNT.getDescription())
            .register();

    /**
     * Uses the cause label, but its increments take a free-form string rather than a
     * ReplicaLoadCause, so label values other than the enum names can appear here.
     */
    private static final Counter COUNTER_LOAD_WITH_BINGE_ERRORS = buildRecordCounter()
            .name(RecordReplicaLoadMetricsName.BINGE_LOAD_ERROR_COUNT.getPrometheusMetricName())
            .help(RecordReplicaLoadMetricsName.BINGE_LOAD_ERROR_COUNT.getDescription())
            .labelNames(LABEL_REPLICA_LOAD_CAUSE)
            .register();

    static {
        // Calling labels(...) without incrementing creates the child at zero, so every cause shows
        // for the row, cell, aborted, failed and binge-error counters before the first load. The
        // fetched-rows, fetched-cells and queue-keys counters get no series here; theirs appear
        // only on first increment.
        Stream.of(ReplicaLoadCause.values())
                .map(ReplicaLoadCause::toString)
                .forEach(replicaRefreshReason -> {
                    COUNTER_RECORD_REPLICA_LOAD_ROW.labels(replicaRefreshReason);
                    COUNTER_RECORD_REPLICA_LOAD_CELL.labels(replicaRefreshReason);
                    COUNTER_RECORD_REPLICA_LOAD_ABORTED.labels(replicaRefreshReason);
                    COUNTER_RECORD_REPLICA_LOAD_FAILED.labels(replicaRefreshReason);
                    COUNTER_LOAD_WITH_BINGE_ERRORS.labels(replicaRefreshReason);
                });
        // The retried counter gets pre-created series only for MANUAL_REQUEST and SCHEDULED. Any
        // other cause still works in logRetriedReplicaLoad, but its series appears only after the
        // first retry.
        Stream.of(ReplicaLoadCause.MANUAL_REQUEST, ReplicaLoadCause.SCHEDULED)
                .map(ReplicaLoadCause::toString)
                .forEach(COUNTER_RECORD_REPLICA_LOAD_RETRIED::labels);
    }

    /**
     * For example, 1000 rows and 12000 cells for one cause raise that cause's row series by 1000
     * and its cell series by 12000. Counters reject negative amounts with
     * IllegalArgumentException, and a null cause fails in toString() with NullPointerException.
     */
    public void logLoadedRecordDataDimensions(long rowsLoaded, long cellsLoaded, ReplicaLoadCause replicaLoadCause) {
        COUNTER_RECORD_REPLICA_LOAD_ROW.labels(replicaLoadCause.toString()).inc(rowsLoaded);
        COUNTER_RECORD_REPLICA_LOAD_CELL.labels(replicaLoadCause.toString()).inc(cellsLoaded);
    }

    /**
     * Source reads go into counters separate from the loaded totals, so the two can be compared
     * per cause. The same non-negative and non-null rules apply.
     */
    public void logFetchedRecordDataDimensions(long rowsReadFromSources, long cellsReadFromSources,
            ReplicaLoadCause replicaLoadCause) {
        COUNTER_RECORD_REPLICA_LOAD_SOURCE_ROWS.labels(replicaLoadCause.toString()).inc(rowsReadFromSources);
        COUNTER_RECORD_REPLICA_LOAD_SOURCE_CELLS.labels(replicaLoadCause.toString()).inc(cellsReadFromSources);
    }

    public void logRetriedReplicaLoad(ReplicaLoadCause replicaLoadCause) {
        COUNTER_RECORD_REPLICA_LOAD_RETRIED.labels(replicaLoadCause.toString()).inc();
    }

    public void logAbortedReplicaLoad(ReplicaLoadCause replicaLoadCause) {
        COUNTER_RECORD_REPLICA_LOAD_ABORTED.labels(replicaLoadCause.toString()).inc();
    }

    public void logFailedReplicaLoad(ReplicaLoadCause replicaLoadCause) {
        COUNTER_RECORD_REPLICA_LOAD_FAILED.labels(replicaLoadCause.toString()).inc();
    }

    /**
     * Adds to the unlabelled total; zero leaves it unchanged, and a negative count is rejected.
     */
    public void logReplicaObjectsReaped(long numObjectsReaped) {
        COUNTER_RECORD_REPLICA_REAPED_OBJECTS.inc(numObjectsReaped);
    }

    public void logUpdatedPrimaryKeysProcessed(long numUpdatedPrimaryKeys, ReplicaLoadCause replicaLoadCause) {
        COUNTER_RECORD_REPLICA_QUEUE_PKS_PROCESSED.labels(replicaLoadCause.toString()).inc(numUpdatedPrimaryKeys);
    }

    /**
     * The string becomes the label value as given, so a ReplicaLoadCause's toString() reuses its
     * pre-created series, while any other text starts a new one.
     */
    public void logErrorsLoadingRecordsWithBinge(String cause) {
        COUNTER_LOAD_WITH_BINGE_ERRORS.labels(cause).inc();
    }
}
