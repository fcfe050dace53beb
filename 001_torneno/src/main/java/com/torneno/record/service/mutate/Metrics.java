/*
 * Read-only view of counts and timings gathered during a record write. The fields are protected
 * and so is the constructor, so only subclasses or same-package code can create an instance and
 * fill it in.
 */
package com.torneno.record.service.mutate;

/**
 * The API to expose the captured update metrics
 */
public class Metrics {

    /**
     * Set as one value by the writer rather than summed across batches.
     */
    protected int insertAndUpdateRowCount;
    protected int deleteRowCount;
    protected int baseDeleteRowCount;
    protected int recordTypeCount;
    protected int deadlockCount;
    protected long writeToSourceDurationMillis;
    protected long immediateSyncDurationMillis;
    protected long totalDurationMillis;
    protected boolean isWritingMultipleBaseRecordTypes;

    protected Metrics() {
    }

    public int getInsertAndUpdateRowCount() {
        return this.insertAndUpdateRowCount;
    }

    public int getDeleteRowCount() {
        return this.deleteRowCount;
    }

    public int getBaseDeleteRowCount() {
        return this.baseDeleteRowCount;
    }

    public int getRecordTypeCount() {
        return this.recordTypeCount;
    }

    public int getDeadlockCount() {
        return this.deadlockCount;
    }

    public long getWriteToSourceDurationMillis() {
        return this.writeToSourceDurationMillis;
    }

    /** True when one write holds records of more than one base record type. */
    public boolean isWritingMultipleBaseRecordTypes() {
        return this.isWritingMultipleBaseRecordTypes;
    }

    public long getImmediateSyncDurationMillis() {
        return this.immediateSyncDurationMillis;
    }

    public long getTotalDuration() {
        return this.totalDurationMillis;
    }

    /**
     * Sum of the source write time and the immediate sync time; e.g. 120 ms plus 30 ms gives 150.
     * Time spent outside those two steps shows only in getTotalDuration.
     */
    public long getWriteDuration() {
        return this.writeToSourceDurationMillis + this.immediateSyncDurationMillis;
    }
}
