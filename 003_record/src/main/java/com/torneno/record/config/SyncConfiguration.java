/*
 * Serves record sync settings read through the inherited getInt, getDouble and getSet, where each
 * getter pairs one bundle key with a built-in default. Most getters are a single lookup. The two
 * record limits choose their default from a higher-volume tier, which is decided by a feature
 * toggle together with the environment configuration service. Two getters derive their result from
 * other settings: a 1.1 buffer over the record limit, and a fraction of the column limit. This
 * class keeps no copies of the values, so every call performs its lookup again.
 */
package com.torneno.record.config;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.service.EnvironmentConfigurationService;
import com.torneno.record.sources.schema.SyncConfig;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;

public class SyncConfiguration extends AbstractConfiguration implements SyncConfig {
    private static final String SYNC_RESOURCE_BUNDLE = "conf.recordsSync";

    private static final String LOAD_BATCH_SIZE_KEY = "batchSize";
    /**
     * Default for getLoadBatchSize. getFallBackBatchSize reads the same batchSize key but passes
     * 1000 as its default instead of 2048.
     */
    private static final int DEFAULT_LOAD_BATCH_SIZE = 2048;
    private static final int DEFAULT_FALL_BACK_LOAD_BATCH_SIZE = 1000;

    private static final String MAX_NUM_RECORDS_KEY = "maxNumRecords";
    /**
     * Tier 1 (4,000,000) is the default unless isHigherVolumeSyncsSupported() is true, in which
     * case tier 2 (20,000,000) is used. The tier only decides the default handed to getInt for
     * maxNumRecords.
     */
    private static final int DEFAULT_MAX_NUM_RECORDS_TIER1 = 4_000_000;
    private static final int DEFAULT_MAX_NUM_RECORDS_TIER2 = 20_000_000;

    private static final String MAX_NUM_RRSF_RECORDS_KEY = "maxNumRRSFRecords";
    /**
     * Related-record sync filter limits follow the same tier switch, but tier 2 here is
     * 10,000,000, half of the main tier-2 record limit.
     */
    private static final int DEFAULT_MAX_NUM_RRSF_RECORDS_KEY_TIER1 = 4_000_000;
    private static final int DEFAULT_MAX_NUM_RRSF_RECORDS_KEY_TIER2 = 10_000_000;

    private static final String MAX_NUM_INCREMENTAL_SYNC_RECORDS_KEY = "maxNumIncSyncRecords";
    private static final int DEFAULT_INCREMENTAL_SYNC_RECORDS_MAX = 50000;

    /**
     * Multiplier for getMaxNumberOfRecordsWithBuffer. It has no key of its own, so only the base
     * record limit can be configured.
     */
    @SuppressWarnings("MagicNumber")
    private static final double DEFAULT_RECORD_BUFFER_LIMIT_RATIO = 1.1;

    private static final String SYNC_REAPER_INTERVAL_MINUTES_KEY = "reaperIntervalMinutes";
    private static final int DEFAULT_SYNC_REAPER_INTERVAL_MINUTES = 60;

    private static final String MAX_SYNC_DURATION_HOURS_KEY = "maxDurationHours";
    private static final int DEFAULT_MAX_SYNC_DURATION_HOURS = 4;

    private static final String MAX_WRITE_TRANSFER_WAIT_DURATION_MINUTES_KEY = "maxWriteTransferWaitDurationMinutes";
    private static final int DEFAULT_MAX_WRITE_TRANSFER_DURATION_MINUTES = 4;

    private static final String MAX_CONCURRENT_RYOW_RETRY_TIMEOUT_MS_KEY = "maxConcurrentRyowRetryTimeoutMs";
    /**
     * 65 * 1000 = 65,000 ms, that is 65 seconds. The record type invalidation retry default below
     * uses the same value.
     */
    private static final int DEFAULT_MAX_CONCURRENT_RYOW_RETRY_TIMEOUT_MS = 65 * 1000;

    private static final String MAX_RECORD_TYPE_INVALIDATION_RETRY_TIMEOUT_MS_KEY = "maxRecordTypeInvalidationRetryTimeoutMs";
    private static final int DEFAULT_MAX_RECORD_TYPE_INVALIDATION_RETRY_TIMEOUT_MS = 65 * 1000;

    private static final String SYNCED_RECORDS_COLUMN_LIMIT_KEY = "columnLimit";
    private static final int DEFAULT_SYNCED_RECORDS_COLUMN_LIMIT = 100;

    private static final String SYNCED_RECORDS_CUSTOM_FIELDS_PERCENT_KEY = "customFieldsPercent";
    /**
     * A fraction, not a number from 0 to 100: getSyncedRecordsCustomFieldLimit multiplies it by
     * the column limit, so 0.4 means 40 percent.
     */
    private static final double DEFAULT_SYNCED_RECORDS_CUSTOM_FIELDS_PERCENT = 0.4;

    private static final String RYOW_HOME_BLOCK_LIST_KEY = "ryowHomeBlockList";
    /**
     * Empty by default, so getRyowHomeBlockList passes an empty set as the fallback.
     */
    private static final Set<String> DEFAULT_RYOW_HOME_BLOCK_LIST = ImmutableSet.of();

    private static final String SYNCED_PRIMARY_KEYS_BATCH_SIZE_KEY = "updatedPrimaryKeysBatchSize";
    private static final int DEFAULT_SYNCED_PRIMARY_KEYS_BATCH_SIZE = 10000;

    private static final String UPDATED_ROWS_BATCH_SIZE_KEY = "updatedRowsBatchSize";
    private static final int DEFAULT_UPDATED_ROWS_BATCH_SIZE = 64;

    private static final String UPDATED_ROWS_BATCH_SIZE_PARTITION_KEY = "updatedRowsBatchSizePartition";
    private static final int DEFAULT_UPDATED_ROWS_BATCH_PARTITION_FACTOR = 8;

    private static final String MAX_NUM_ROW_UPDATES_PER_TRANSACTION_KEY = "maxRowUpdatesPerTransaction";
    private static final int DEFAULT_MAX_NUM_ROW_UPDATES_PER_TRANSACTION = 1000;

    private static final String MAX_NUM_ROW_UPDATES_WITH_BATCHING_KEY = "maxRowUpdatesWithBatching";
    private static final int DEFAULT_MAX_NUM_ROW_UPDATES_WITH_BATCHING = 50000;

    private static final String MAX_NUM_CONCURRENT_BULK_LOADS_KEY = "maxNumOfConcurrentBulkLoads";
    private static final int DEFAULT_MAX_NUM_CONCURRENT_BULK_LOADS = 10;

    private static final String SYNC_RDBMS_CONNECTION_NETWORK_TIMEOUT_MS_KEY = "syncRdbmsConnectionNetworkTimeoutMs";
    private static final int DEFAULT_SYNC_RDBMS_CONNECTION_NETWORK_TIMEOUT_MS = 300_000;

    private static final String RDBMS_QUERY_TIMEOUT_SECONDS_KEY = "rdbmsQueryTimeoutSeconds";
    private static final int DEFAULT_RDBMS_QUERY_TIMEOUT_SECONDS = 3600;

    /**
     * These two keys carry a writeRecords. prefix, unlike the other keys in this class.
     */
    private static final String DEADLOCK_RETRY_LIMIT = "writeRecords.deadlockRetryLimit";
    private static final int DEFAULT_DEADLOCK_RETRY_LIMIT = 1;

    private static final String DEADLOCK_RETRY_SLEEP_DURATION = "writeRecords.deadlockRetrySleepDuration";
    private static final int DEFAULT_DEADLOCK_RETRY_SLEEP_DURATION = 500;

    private final FeatureToggleClient featureToggleClient;
    private final EnvironmentConfigurationService environmentConfigurationService;

    public SyncConfiguration() {
        this(null, null);
    }

    /**
     * The superclass receives the fixed bundle name. The two collaborators stored here are read
     * only by isHigherVolumeSyncsSupported.
     */
    public SyncConfiguration(FeatureToggleClient featureToggleClient, EnvironmentConfigurationService environmentConfigurationService) {
        super(SYNC_RESOURCE_BUNDLE, true);
        this.featureToggleClient = featureToggleClient;
        this.environmentConfigurationService = environmentConfigurationService;
    }

    @Override
    public int getLoadBatchSize() {
        return getInt(LOAD_BATCH_SIZE_KEY, DEFAULT_LOAD_BATCH_SIZE);
    }

    @Override
    public int getFallBackBatchSize() {
        return getInt(LOAD_BATCH_SIZE_KEY, DEFAULT_FALL_BACK_LOAD_BATCH_SIZE);
    }

    @Override
    public int getMaxNumberOfRecords() {
        //If feature toggle is on for ads2 sync limit. Then if env config service is defined, check whether env config service is on or not. Else is just return
        //the enabled feature toggle
        int defaultValue = isHigherVolumeSyncsSupported() ?
                DEFAULT_MAX_NUM_RECORDS_TIER2 :  DEFAULT_MAX_NUM_RECORDS_TIER1;
        // Worked cases: with the toggle on and the environment service returning Optional.empty(),
        // the default is 20,000,000. With the toggle on and Optional.of(false), or with the toggle
        // off, the default is 4,000,000.
        return getInt(MAX_NUM_RECORDS_KEY, defaultValue );
    }

    /**
     * Returns true only when the ads2 sync-limit toggle is on and the environment service either
     * returns an empty Optional or returns true. An explicit false from the environment turns
     * higher volume off even with the toggle on. Both collaborators are queried on every call,
     * including when the toggle is off.
     */
    private boolean isHigherVolumeSyncsSupported() {
        boolean isFeatureToggleEnabled = featureToggleClient.isFeatureEnabled("ae.scale-up-sync.ads2SyncLimit.enabled");
        Optional<Boolean> isHigherVolumneSyncsEnabledOptional = environmentConfigurationService.isHigherVolumeSyncsEnabled();
        boolean isEnvironmentConfigurationAbsent = isHigherVolumneSyncsEnabledOptional.isEmpty();
        return isFeatureToggleEnabled &&
                (isEnvironmentConfigurationAbsent || isHigherVolumneSyncsEnabledOptional.get());
    }

    @Override
    public int getMaxNumberOfRecordsWithBuffer() {
        // The multiplication is done in double, and the int cast truncates. A limit of 4,000,000
        // gives 4,400,000, and 20,000,000 gives 22,000,000. For a base above about 1.95 billion
        // the product passes Integer.MAX_VALUE, and the cast clamps it to Integer.MAX_VALUE.
        return (int) (getMaxNumberOfRecords() * DEFAULT_RECORD_BUFFER_LIMIT_RATIO);
    }

    @Override
    public int getMaxNumberOfRecordsForRelatedRecordSyncFilter() {
        // Calls isHigherVolumeSyncsSupported again, independently of getMaxNumberOfRecords, so
        // both collaborators are queried once more here.
        int defaultValue = isHigherVolumeSyncsSupported() ?
                DEFAULT_MAX_NUM_RRSF_RECORDS_KEY_TIER2 : DEFAULT_MAX_NUM_RRSF_RECORDS_KEY_TIER1;
        return getInt(MAX_NUM_RRSF_RECORDS_KEY,defaultValue);
    }

    @Override
    public int getMaxNumberOfRecordsPerIncrementalSync() {
        // Not tiered: the 50,000 default stays the same whatever the toggle and the environment
        // service report.
        return getInt(MAX_NUM_INCREMENTAL_SYNC_RECORDS_KEY, DEFAULT_INCREMENTAL_SYNC_RECORDS_MAX);
    }

    public int getSyncReaperInterval() {
        return getInt(SYNC_REAPER_INTERVAL_MINUTES_KEY, DEFAULT_SYNC_REAPER_INTERVAL_MINUTES);
    }

    @Override
    public int getMaxSyncDuration() {
        // The key name gives the unit as hours, with 4 as the default.
        return getInt(MAX_SYNC_DURATION_HOURS_KEY, DEFAULT_MAX_SYNC_DURATION_HOURS);
    }

    @Override
    public int getMaxWaitForWriteQueue() {
        // The key name gives the unit as minutes, with 4 as the default.
        return getInt(MAX_WRITE_TRANSFER_WAIT_DURATION_MINUTES_KEY, DEFAULT_MAX_WRITE_TRANSFER_DURATION_MINUTES);
    }

    @Override
    public int getAdsSyncLockRetryMaxDurationMilliseconds() {
        return getInt(MAX_CONCURRENT_RYOW_RETRY_TIMEOUT_MS_KEY, DEFAULT_MAX_CONCURRENT_RYOW_RETRY_TIMEOUT_MS);
    }

    @Override
    public int getRecordTypeInvalidationRetryMaxDurationMilliseconds() {
        return getInt(MAX_RECORD_TYPE_INVALIDATION_RETRY_TIMEOUT_MS_KEY, DEFAULT_MAX_RECORD_TYPE_INVALIDATION_RETRY_TIMEOUT_MS);
    }

    public int getSyncedRecordsColumnLimit() {
        return getInt(SYNCED_RECORDS_COLUMN_LIMIT_KEY, DEFAULT_SYNCED_RECORDS_COLUMN_LIMIT);
    }

    /**
     * The number of custom field columns in the synced table, derived from the
     * column limit and the custom fields percentage.
     *
     * 100 * 0.4 = 40 custom fields limit
     *
     * @return The number of custom field columns in the synced table.
     */
    public int getSyncedRecordsCustomFieldLimit() {
        // Reads the limit through getSyncedRecordsColumnLimit, so a configured columnLimit also
        // changes this result.
        int columnLimit = getSyncedRecordsColumnLimit();
        double percent = getDouble(SYNCED_RECORDS_CUSTOM_FIELDS_PERCENT_KEY, DEFAULT_SYNCED_RECORDS_CUSTOM_FIELDS_PERCENT);
        // Math.floor followed by the cast rounds down. For example, columnLimit 99 with 0.4 gives
        // 39.6, which is returned as 39.
        return (int) Math.floor(columnLimit * percent);
    }

    public Set<String> getRyowHomeBlockList() {
        return getSet(RYOW_HOME_BLOCK_LIST_KEY, DEFAULT_RYOW_HOME_BLOCK_LIST);
    }

    @Override
    public int getSyncedPrimaryKeysBatchSize() {
        return getInt(SYNCED_PRIMARY_KEYS_BATCH_SIZE_KEY,DEFAULT_SYNCED_PRIMARY_KEYS_BATCH_SIZE);
    }

    @Override
    public int getUpdatedRowsBatchSize() {
        return getInt(UPDATED_ROWS_BATCH_SIZE_KEY, DEFAULT_UPDATED_ROWS_BATCH_SIZE);
    }

    @Override
    public int getUpdatedRowsBatchPartitionFactor() {
        return getInt(UPDATED_ROWS_BATCH_SIZE_PARTITION_KEY, DEFAULT_UPDATED_ROWS_BATCH_PARTITION_FACTOR);
    }

    @Override
    public int getMaxNumRowUpdatesPerTransaction() {
        return getInt(MAX_NUM_ROW_UPDATES_PER_TRANSACTION_KEY, DEFAULT_MAX_NUM_ROW_UPDATES_PER_TRANSACTION);
    }

    public int getMaxNumRowUpdatesWithBatching() {
        return getInt(MAX_NUM_ROW_UPDATES_WITH_BATCHING_KEY, DEFAULT_MAX_NUM_ROW_UPDATES_WITH_BATCHING);
    }

    public int getMaxNumConcurrentBulkLoads() {
        return getInt(MAX_NUM_CONCURRENT_BULK_LOADS_KEY, DEFAULT_MAX_NUM_CONCURRENT_BULK_LOADS);
    }

    public int getSyncRdbmsConnectionNetworkTimeoutMilliseconds() {
        // The 300,000 ms default is five minutes. The query timeout below defaults to 3600
        // seconds, one hour, and is read under a separate key in a different unit.
        return getInt(SYNC_RDBMS_CONNECTION_NETWORK_TIMEOUT_MS_KEY, DEFAULT_SYNC_RDBMS_CONNECTION_NETWORK_TIMEOUT_MS);
    }

    public int getRdbmsQueryTimeoutSeconds() {
        return getInt(RDBMS_QUERY_TIMEOUT_SECONDS_KEY, DEFAULT_RDBMS_QUERY_TIMEOUT_SECONDS);
    }

    /**
     * Read under the dotted writeRecords.deadlockRetryLimit key, with 1 as the default.
     */
    public int getDeadlockRetryLimit() { return getInt(DEADLOCK_RETRY_LIMIT, DEFAULT_DEADLOCK_RETRY_LIMIT); }

    /**
     * Default 500. The key name gives no unit, so the unit is set by whatever code reads this
     * value.
     */
    public int getDeadlockRetrySleepDuration() { return getInt(DEADLOCK_RETRY_SLEEP_DURATION, DEFAULT_DEADLOCK_RETRY_SLEEP_DURATION); }
}
