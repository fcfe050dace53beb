package com.torneno.record.data.recordloaders.nemesis;

/**
 * A group of callbacks we could use to inject exceptions at different points
 * in a sync operation, to simulate concurrency issues.
 *
 * This code is implemented on an opt-in basis. Prod gets a real
 * no-op nemesis implementation.  Tests opt in by creating a subclass
 * that overrides some subset of these methods.
 *
 * These methods should all be named {sync type}_{optional details}
 * e.g. immediateSync_anyTime or bulkSync_afterLoadingBatches
 */
public class SyncNemesis {

    /**
     * Called in immediate syncs just before the commit attempt.
     */
    public void immediateSync_beforeCommit(int attemptNum) {
    }

    /**
     * Called in immediate syncs, after the sync lock row is read but before the validity
     * checks.
     */
    public void immediateSync_betweenSyncLockReadAndValidityCheck() {
    }

    /**
     * Called in bulk syncs before the first batch of records is loaded.
     */
    public void bulkSync_beforeFirstBatch() {
    }

    /**
     * Called in bulk syncs after the batches of records are loaded.
     */
    public void bulkSync_afterLoadingBatches() {
    }

    /**
     * Called in bulk syncs before the updated PKs are loaded.
     */
    public void bulkSync_beforeLoadingUpdatedPks() {
    }

    /**
     * Called in bulk syncs just before the ADS commit of the updated PKs.
     */
    public void bulkSync_justBeforeUpdatedPkAdsCommit() {
    }

    /**
     * Called in bulk syncs after the updated PKs are loaded.
     */
    public void bulkSync_afterLoadingUpdatedPks() {
    }

    /**
     * Called in bulk syncs after fetching the PKs to bulk load.
     */
    public void bulkSync_rrsf_afterFetchingPksToBulkLoad() {
    }

    /**
     * Called in incremental syncs before loading into the sync's working branch begins.
     */
    public void incrementalSync_beforeLoadToBranchBegins() {
    }

    /**
     * Called in incremental syncs after loading into the sync's working branch.
     */
    public void incrementalSync_afterLoadingToBranch() {
    }

    /**
     * Called just before a sync transaction is merged.
     */
    public void beforeSyncTransactionMerge() {
    }

    /**
     * Called before an attempt to acquire the sync lock with retry.
     */
    public void beforeSyncLockWithRetry(String threadName) {
    }

    /**
     * Test subclasses call this from an overridden hook to abort the sync at that point with an
     * unchecked exception. The base class never calls it, so its hooks stay no-ops.
     */
    protected void throwNemesisException() {
        throw new RuntimeException("Nemesis Exception");
    }



}
