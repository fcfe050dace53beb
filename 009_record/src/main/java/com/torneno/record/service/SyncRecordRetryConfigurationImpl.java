/*
 * Supplies fixed retry settings for record sync: every call returns a two-second delay between
 * attempts and a limit of two retries.
 */
package com.torneno.record.service;

public class SyncRecordRetryConfigurationImpl implements SyncRecordRetryConfiguration {

    private static final int DEFAULT_RETRY_DELAY_SECONDS = 2; // default to 2 seconds
    private static final int DEFAULT_NUM_RETRIES = 2; // default to retry twice

    @Override
    public int getRetryDelaySeconds() {
        return DEFAULT_RETRY_DELAY_SECONDS;
    }

    @Override
    public int getMaxRetryCount() {
        return DEFAULT_NUM_RETRIES;
    }
}
