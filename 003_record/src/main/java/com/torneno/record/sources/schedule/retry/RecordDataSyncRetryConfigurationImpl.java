/*
 * Supplies retry tuning for record data sync: first delays, a delay cap, backoff ratios and a
 * batch read retry limit. Each getter reads one key from the conf.recordsSync.retry bundle through
 * the inherited getInt or getDouble, passing the compiled-in value defined beside that key as its
 * fallback.
 */
package com.torneno.record.sources.schedule.retry;

import com.torneno.common.config.AbstractConfiguration;

public class RecordDataSyncRetryConfigurationImpl extends AbstractConfiguration implements RecordDataSyncRetryConfiguration {

  private static final String RESOURCE_BUNDLE = "conf.recordsSync.retry";
  private static final String MAX_RETRY_DELAY_MINUTES_KEY = "maxRetryDelayMinutes";
  private static final int DEFAULT_MAX_RETRY_DELAY_MINUTES = 90; // 1.5 hours
  private static final String RETRY_BACKOFF_RATIO_KEY = "backoffRatio";
  private static final double DEFAULT_BACKOFF_RATIO = 2.0;
  private static final String FINALIZE_BULK_LOAD_RETRY_BACKOFF_RATIO_KEY = "finalizeBulkLoadBackoffRatio";
  /**
   * Finalize bulk load has its own key and a lower default ratio of 1.7, set apart from the
   * general backoffRatio of 2.0.
   */
  private static final double FINALIZE_BULK_LOAD_DEFAULT_BACKOFF_RATIO = 1.7;
  private static final String INITIAL_RETRY_DELAY_MINUTES_KEY = "initialDelayMinutes";
  private static final int DEFAULT_INITIAL_RETRY_DELAY_MINUTES = 5;
  /**
   * Holds a property key despite lacking the _KEY suffix; its value counts seconds, unlike the
   * minute-based delays above.
   */
  private static final String BATCH_RETRY_INITIAL_DELAY_SECONDS = "batchRetryInitialDelaySeconds";
  private static final int DEFAULT_BATCH_RETRY_INITIAL_DELAY_SECONDS = 5;
  /**
   * The key text is maxBatchRetryCount, which differs from this constant's name.
   */
  private static final String MAX_BATCH_READ_RETRY_COUNT = "maxBatchRetryCount";
  private static final int DEFAULT_MAX_BATCH_READ_RETRY_COUNT = 10;

  public RecordDataSyncRetryConfigurationImpl() {
    super(RESOURCE_BUNDLE, true);
  }

  public int getMaxDelayMinutes() {
    return getInt(MAX_RETRY_DELAY_MINUTES_KEY, DEFAULT_MAX_RETRY_DELAY_MINUTES);
  }

  public double getBackoffRatio() {
    return getDouble(RETRY_BACKOFF_RATIO_KEY, DEFAULT_BACKOFF_RATIO);
  }

  @Override
  public double getFinalizeBulkLoadBackoffRatio() {
    return getDouble(FINALIZE_BULK_LOAD_RETRY_BACKOFF_RATIO_KEY, FINALIZE_BULK_LOAD_DEFAULT_BACKOFF_RATIO);
  }

  /**
   * Returns minutes, so do not mix it with getBatchRetryInitialDelaySeconds.
   */
  public int getInitialDelayMinutes() {
    return getInt(INITIAL_RETRY_DELAY_MINUTES_KEY, DEFAULT_INITIAL_RETRY_DELAY_MINUTES);
  }

  @Override
  public int getBatchRetryInitialDelaySeconds() {
    return getInt(BATCH_RETRY_INITIAL_DELAY_SECONDS, DEFAULT_BATCH_RETRY_INITIAL_DELAY_SECONDS);
  }

  @Override
  public int getMaxBatchReadRetryCount() {
    return getInt(MAX_BATCH_READ_RETRY_COUNT, DEFAULT_MAX_BATCH_READ_RETRY_COUNT);
  }
}
