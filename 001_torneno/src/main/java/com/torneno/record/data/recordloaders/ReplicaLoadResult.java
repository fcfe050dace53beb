package com.torneno.record.data.recordloaders;

import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.metrics.RecordReplicaLoadMetricTimer;

/**
 * A simple data class to hold details about the result of writing data from a read operation.
 */
public class ReplicaLoadResult {
    private ReadOnlyReplicaMetadata replicaMetadata;
    private final RecordDataSyncException exception;
    /**
     * Boxed counts may be null; unboxing a null count throws NullPointerException.
     */
    private final Integer totalSourceRows;
    private final Integer replicaRowsWritten;
    /**
     * These flags start false and can only be set, never cleared.
     */
    private boolean wasAborted;
    private boolean wasSkipped;
    private boolean willRetry;
    private boolean wasManuallyCancelled;
    /** Rows in the synced data after the sync; set by the loader once known. */
    private Integer totalSyncedRows;
    /** When the sync ended, in epoch milliseconds; stamped by the load services. */
    private long lastUpdatedMs;
    private RecordReplicaLoadMetricTimer recordReplicaLoadMetricTimer;

    /**
     * Package-private, so only code in recordloaders creates results.
     */
    ReplicaLoadResult(final ReadOnlyReplicaMetadata replicaMetadata,
                      final RecordDataSyncException exception,
                      final Integer totalSourceRows,
                      final Integer replicaRowsWritten) {
        this.replicaMetadata = replicaMetadata;
        this.exception = exception;
        this.totalSourceRows = totalSourceRows;
        this.replicaRowsWritten = replicaRowsWritten;
    }

    ReplicaLoadResult(final RecordDataSyncException exception, final Integer totalSourceRows, final Integer rowsSynced) {
        this(null, exception, totalSourceRows, rowsSynced);
    }

    /** A result with no row counts; the flag marks a sync that a user cancelled. */
    ReplicaLoadResult(final RecordDataSyncException exception, final boolean wasManuallyCancelled) {
        this(null, exception, null, null);
        this.wasManuallyCancelled = wasManuallyCancelled;
    }

    public ReadOnlyReplicaMetadata getReplicaMetadata() {
        return replicaMetadata;
    }

    public void setReplicaMetadata(final ReadOnlyReplicaMetadata replicaMetadata) {
        this.replicaMetadata = replicaMetadata;
    }

    public RecordDataSyncException getException() {
        return exception;
    }

    /**
     * @return number of rows available in the source for syncing
     */
    public Integer getTotalSourceRows() {
        return totalSourceRows;
    }

    /**
     * @return number of rows written to the replica
     */
    public Integer getReplicaRowsWritten() {
        return replicaRowsWritten;
    }

    /**
     * @return number of rows synced to the replica (the same count as getReplicaRowsWritten)
     */
    public Integer getRowsSynced() {
        return replicaRowsWritten;
    }

    public Integer getTotalSyncedRows() {
        return totalSyncedRows;
    }

    public void setTotalSyncedRows(final Integer totalSyncedRows) {
        this.totalSyncedRows = totalSyncedRows;
    }

    public long getLastUpdatedMs() {
        return lastUpdatedMs;
    }

    public void setLastUpdatedMs(final long lastUpdatedMs) {
        this.lastUpdatedMs = lastUpdatedMs;
    }

    public boolean wasManuallyCancelled() {
        return wasManuallyCancelled;
    }

    public boolean wasSuccessful() {
        return exception == null;
    }

    public boolean wasAborted() {
        // Aborted if flagged by setAborted or if the exception reports an abort. With no
        // exception, only the flag counts.
        if (wasAborted) {
            return true;
        }

        if (exception == null) {
            return false;
        }

        return exception.wasAborted();
    }

    public void setAborted() {
        this.wasAborted = true;
    }

    public boolean willRetry() {
        return willRetry;
    }

    public void setWillRetry() { this.willRetry = true;}

    public boolean wasSkipped() {
        return wasSkipped;
    }

    public void setWasSkipped() {
        this.wasSkipped = true;
    }

    public boolean wasFailure() {
        // Aborted, cancelled and failed never two hold at once. With no exception, a result stays successful even
        // after setAborted.
        return !wasSuccessful() && !wasAborted() && !wasManuallyCancelled;
    }

    public RecordReplicaLoadMetricTimer getRecordReplicaLoadMetricTimer() {
        return recordReplicaLoadMetricTimer;
    }

    public void setRecordReplicaLoadMetricTimer(final RecordReplicaLoadMetricTimer recordReplicaLoadMetricTimer) {
        this.recordReplicaLoadMetricTimer = recordReplicaLoadMetricTimer;
    }
}
