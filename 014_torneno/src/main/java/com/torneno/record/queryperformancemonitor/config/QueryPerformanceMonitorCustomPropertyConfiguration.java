/*
 * Supplies the query performance monitor's tunable numbers through its config interface: retention
 * days, summary row limit, scheduler and buffer-check intervals, buffer size limit and delete
 * batch size. Each getter passes one key suffix and its built-in default to the inherited getInt
 * or getLong. The shared prefix is given to the superclass once, in the constructor, so it is not
 * repeated in each key.
 */
package com.torneno.record.queryperformancemonitor.config;

import com.torneno.common.config.AbstractConfiguration;

/**
 * Provides configuration accessors for QueryPerformanceMonitor custom properties.
 */
public class QueryPerformanceMonitorCustomPropertyConfiguration extends AbstractConfiguration
    implements QueryPerformanceMonitorCustomPropertyConfig {
  /**
   * All key constants below are short suffixes without this prefix, so every key depends on the
   * prefix being passed to the superclass.
   */
  private static final String CONF_PREFIX = "conf.queryPerformanceMonitor";
  private static final String QPM_NUMBER_OF_DAYS_DATA_RETAINED_KEY = "numberOfDaysRetained";
  private static final int DEFAULT_QPM_NUMBER_OF_DAYS_DATA_RETAINED = 30;
  private static final String QPM_QUERY_SUMMARY_ROW_LIMIT = "querySummaryRowLimit";
  private static final int DEFAULT_QPM_QUERY_SUMMARY_ROW_LIMIT = 4_000_000;
  private static final String QPM_SCHEDULER_STANDARD_INTERVAL_MS_KEY = "schedulerStandardIntervalMs";
  /**
   * 5 * 60 * 1000 = 300,000 ms, which is five minutes. The product is computed in int and widened
   * to long, well inside int range.
   */
  private static final long DEFAULT_SCHEDULER_STANDARD_INTERVAL_MS = 5 * 60 * 1000;
  private static final String QPM_SCHEDULER_IMMEDIATE_INTERVAL_MS_KEY = "schedulerImmediateIntervalMs";
  /**
   * The immediate interval defaults to 100 ms, three thousand times shorter than the 300,000 ms
   * standard interval above.
   */
  private static final long DEFAULT_SCHEDULER_IMMEDIATE_INTERVAL_MS = 100;
  private static final String QPM_BUFFER_SIZE_LIMIT_KEY = "bufferSizeLimit";
  private static final int DEFAULT_BUFFER_SIZE_LIMIT = 500;
  private static final String QPM_BUFFER_SIZE_CHECK_INTERVAL_MS_KEY = "bufferSizeCheckIntervalMs";
  /**
   * 10 * 1000 = 10,000 ms, so by default the buffer size is checked every ten seconds.
   */
  private static final long DEFAULT_BUFFER_SIZE_CHECK_INTERVAL_MS = 10 * 1000;
  private static final String QPM_BUFFER_DELETE_BATCH_SIZE = "deleteBatchSize";
  private static final int DEFAULT_QPM_BUFFER_DELETE_BATCH_SIZE = 100_000;

  public QueryPerformanceMonitorCustomPropertyConfiguration() {
    // The Spring config builds this class through this no-argument constructor, so the prefix and
    // flag fixed here apply to every getter.
    super(CONF_PREFIX, true);
  }

  @Override
  public int getQueryPerformanceMonitorNumberOfDaysRetained() {
    return getInt(QPM_NUMBER_OF_DAYS_DATA_RETAINED_KEY, DEFAULT_QPM_NUMBER_OF_DAYS_DATA_RETAINED);
  }

  @Override
  public int getQueryPerformanceMonitorQuerySummaryRowLimit() {
    return getInt(QPM_QUERY_SUMMARY_ROW_LIMIT, DEFAULT_QPM_QUERY_SUMMARY_ROW_LIMIT);
  }

  @Override
  public long getQueryPerformanceMonitorStandardWriteScheduleIntervalMs() {
    return getLong(QPM_SCHEDULER_STANDARD_INTERVAL_MS_KEY, DEFAULT_SCHEDULER_STANDARD_INTERVAL_MS);
  }

  @Override
  public long getQueryPerformanceMonitorImmediateWriteIntervalMs() {
    return getLong(QPM_SCHEDULER_IMMEDIATE_INTERVAL_MS_KEY, DEFAULT_SCHEDULER_IMMEDIATE_INTERVAL_MS);
  }

  @Override
  public int getQueryPerformanceMonitorBufferSizeLimit() {
    return getInt(QPM_BUFFER_SIZE_LIMIT_KEY, DEFAULT_BUFFER_SIZE_LIMIT);
  }

  @Override
  public long getQueryPerformanceMonitorBufferSizeCheckIntervalMs() {
    return getLong(QPM_BUFFER_SIZE_CHECK_INTERVAL_MS_KEY, DEFAULT_BUFFER_SIZE_CHECK_INTERVAL_MS);
  }

  @Override
  public int getQueryPerformanceMonitorDeleteBatchSize() {
    return getInt(QPM_BUFFER_DELETE_BATCH_SIZE, DEFAULT_QPM_BUFFER_DELETE_BATCH_SIZE);
  }
}
