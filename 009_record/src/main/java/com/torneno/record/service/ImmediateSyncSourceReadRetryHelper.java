/*
 * Retries a source read after an initial failure. Each round sleeps the configured delay, calls
 * the action again and returns a successful RetryResult when it succeeds. Retrying continues only
 * while the new failure is retriable and the attempt count is within the configured maximum.
 * Success and final failure are both reported to the metrics logger by the record type's source
 * type, and on final failure the last exception is rethrown.
 */
package com.torneno.record.service;

import com.torneno.record.data.sourceloaders.RetryResult;
import com.torneno.record.datasync.error.RetriablePartialSyncExpressionErrorException;
import com.torneno.record.datasync.error.RetriableRecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ImmediateSyncSourceReadRetryHelper {

  private static final LoggerProvider LOG = LoggerProvider.get(
      ImmediateSyncSourceReadRetryHelper.class);

  private static final String SYNC_RETRY_LOG_MESSAGE =
      "Error syncing Record Type. Retrying after %d seconds.";

  private final SyncRecordRetryConfiguration retryConfiguration;
  private final Consumer<Long> sleeper;
  private final ImmediateSyncRecordRetryMetricsLogger metricsLogger;

  public ImmediateSyncSourceReadRetryHelper(
      SyncRecordRetryConfiguration retryConfiguration,
      Consumer<Long> sleeper,
      ImmediateSyncRecordRetryMetricsLogger metricsLogger) {
    this.retryConfiguration = retryConfiguration;
    // A null sleeper falls back to the static sleep below; passing one lets the delay be replaced,
    // for example with a no-op.
    this.sleeper = (sleeper == null) ? ImmediateSyncSourceReadRetryHelper::sleep : sleeper;
    this.metricsLogger = metricsLogger;
  }

  <T> RetryResult<T> retryLoop(
      RuntimeException ex,
      Supplier<T> action,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    // attempt counts retries, not the original call. With a maximum of 3 and only retriable
    // failures, there are three sleeps and three calls, then the third exception is thrown. With a
    // maximum of 0 the loop never runs and the original exception is thrown after the failure
    // metric.
    int attempt = 1;
    RuntimeException exception = ex;
    while (attempt <= this.retryConfiguration.getMaxRetryCount()) {
      LOG.sensitive().warn(
          String.format(SYNC_RETRY_LOG_MESSAGE, this.retryConfiguration.getRetryDelaySeconds()),
          exception);
      // The delay is in seconds and converted to milliseconds; for example, 5 becomes 5000.
      this.sleeper.accept(this.retryConfiguration.getRetryDelaySeconds() * 1000L);
      try {
        // The result carries the value, the retry number and the exception from the previous
        // failed call.
        RetryResult<T> retryResult = new RetryResult<>(true, action.get(), attempt, exception);
        this.metricsLogger.logImmediateSyncRecordRetrySuccess(
            recordTypeDefinition.getSourceConfiguration().getSourceType(),
            attempt + 1);
        return retryResult;
      } catch (RuntimeException retryException) {
        exception = retryException;
        // A non-retriable failure ends the loop at once, so it is recorded as a failure and thrown
        // without another sleep.
        if (!shouldRetry(exception)) {
          break;
        }
        attempt++;
      }
    }
    this.metricsLogger.logImmediateSyncRecordRetryFailure(
        recordTypeDefinition.getSourceConfiguration().getSourceType());
    throw exception;
  }

  boolean shouldRetry(RuntimeException exception) {
    return (exception instanceof RetriableRecordDataSyncException
        || exception instanceof RetriablePartialSyncExpressionErrorException);
  }

  /**
   * An interrupt during the sleep is swallowed and the retry proceeds immediately.
   */
  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignored) {
      // Ignore
    }
  }
}
