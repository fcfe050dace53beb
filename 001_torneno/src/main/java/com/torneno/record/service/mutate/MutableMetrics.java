/*
 * Writable metrics that a write step fills in as it goes. Counts are set or incremented directly.
 * The three capture methods run the given work, measure the wall-clock milliseconds it took, and
 * store that time in the matching field.
 */
package com.torneno.record.service.mutate;

import java.util.function.Supplier;

/**
 * A mutable implementation of the metrics for capturing the metrics
 * during the update step.
 */
public class MutableMetrics extends Metrics {

    public void setInsertAndUpdateRowCount(int rowCount) {
        this.insertAndUpdateRowCount = rowCount;
    }

    /**
     * Adds to the running total, so repeated delete batches accumulate; e.g. 3 then 4 gives 7.
     */
    public void incrementDeletes(int rowCount) {
        this.deleteRowCount += rowCount;
    }

    public void setBaseDeleteRowCount(int rowCount) {
        this.baseDeleteRowCount = rowCount;
    }

    public void setRecordTypeCount(int count) {
        this.recordTypeCount = count;
    }

    public void setIsWritingMultipleBaseRecordTypes(boolean isWritingMultipleBaseRecordTypes) {
        this.isWritingMultipleBaseRecordTypes = isWritingMultipleBaseRecordTypes;
    }

    public void incrementDeadlockCount() {
        this.deadlockCount++;
    }

    /**
     * If the runnable throws, no duration is stored and the previous value stays.
     */
    public void captureWriteToSourceDuration(Runnable runnable){
        long start = System.currentTimeMillis();
        runnable.run();
        this.writeToSourceDurationMillis = System.currentTimeMillis() - start;
    }

    /**
     * Returns the supplier's result unchanged; each call overwrites the stored sync time rather
     * than adding to it.
     */
    public <T> T captureImmediateSyncDuration(Supplier<T> immediateSync){
        long start = System.currentTimeMillis();
        T result = immediateSync.get();
        this.immediateSyncDurationMillis = System.currentTimeMillis() - start;
        return result;
    }

    /**
     * Wraps the whole operation; a thrown exception leaves the total duration unset.
     */
    public <T> T captureTotalDuration(Supplier<T> supplier){
        long start = System.currentTimeMillis();
        T result = supplier.get();
        this.totalDurationMillis = System.currentTimeMillis() - start;
        return result;
    }
}
