/*
 * Records product metrics for immediate sync retries by appending a suffix to a prefix chosen by
 * record source type. A successful retry appends success.attempt and the attempt number. For
 * example, an RDBMS table source on attempt 2 gives
 * record.sync.database.MANUAL_IMMEDIATE_SYNC.retry.success.attempt2. A final failure appends
 * failure, and the ADS commit retry metric is a single fixed key that ignores source type.
 */
package com.torneno.record.service;

import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.record.sources.RecordSourceType;

public class ImmediateSyncRecordRetryMetricsLogger {

  private final ProductMetricsRecorder productMetricsRecorder;

  static final String DATABASE_PRODUCT_METRIC =
      "record.sync.database.MANUAL_IMMEDIATE_SYNC.retry.";
  static final String SALESFORCE_PRODUCT_METRIC =
      "record.sync.salesforce.MANUAL_IMMEDIATE_SYNC.retry.";
  static final String EXPRESSION_PRODUCT_METRIC =
      "record.sync.expression.MANUAL_IMMEDIATE_SYNC.retry.";
  static final String SUCCESS_PRODUCT_METRIC = "success.attempt";
  static final String FAILURE_PRODUCT_METRIC = "failure";
  static final String COMMIT_RETRY_PRODUCT_METRIC =
      "record.sync.IMMEDIATE_SYNC.commit.retry";

  public ImmediateSyncRecordRetryMetricsLogger(ProductMetricsRecorder productMetricsRecorder) {
    this.productMetricsRecorder = productMetricsRecorder;
  }

  public void logImmediateSyncRecordRetrySuccess(RecordSourceType recordSourceType,
      int attemptNumber) {
    this.productMetricsRecorder.recordProductMetric(
        sourceTypeProductMetricKey(recordSourceType) + attemptSuccessProductMetricText(
            attemptNumber));
  }

  public void logImmediateSyncRecordRetryFailure(RecordSourceType recordSourceType) {
    this.productMetricsRecorder.recordProductMetric(
        sourceTypeProductMetricKey(recordSourceType) + FAILURE_PRODUCT_METRIC);
  }

  public void logImmediateSyncAdsCommitRetry() {
    this.productMetricsRecorder.recordProductMetric(COMMIT_RETRY_PRODUCT_METRIC);
  }


  private String sourceTypeProductMetricKey(RecordSourceType recordSourceType) {
    // Connected systems map to the salesforce prefix. Any source type not listed throws
    // IllegalStateException, so the caller gets an exception instead of a metric.
    switch (recordSourceType) {
      case RDBMS_TABLE:
        return DATABASE_PRODUCT_METRIC;
      case CONNECTED_SYSTEM:
        return SALESFORCE_PRODUCT_METRIC;
      case EXPRESSION:
        return EXPRESSION_PRODUCT_METRIC;
      default:
        throw new IllegalStateException(
            String.format(
                "Cannot log immediate sync retry metrics for source type: [%s]",
                recordSourceType));
    }
  }

  private String attemptSuccessProductMetricText(int attemptNumber) {
    return SUCCESS_PRODUCT_METRIC + attemptNumber;
  }
}
