package com.torneno.record.data.sourceloaders;

import com.appian.ads.core.retry.RetryException;
import com.appian.data.client.binge.api.BingeResult;
import com.torneno.record.data.recordloaders.BingeRetryResult;
import com.torneno.record.datasync.error.BingePostProcessingException;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * Class that assists with the retry logic for Binge operations.
 */
public class BingeRetryHelper {

  private static final Logger LOG = Logger.getLogger(BingeRetryHelper.class);
  private static final String RETRY_LOG_MESSAGE = "Error getting BINGE results. Retrying after %d seconds. Binge Id : %s";

  private final RecordDataSyncRetryConfiguration syncRetryConfig;

  /**
   * The configuration is read on every loop pass, not copied, so changes to it show up mid-loop.
   */
  BingeRetryHelper(RecordDataSyncRetryConfiguration syncRetryConfig) {
    this.syncRetryConfig = syncRetryConfig;
  }

  /**
   * Calls the result callable repeatedly with a growing delay after a failed batch, until it
   * succeeds or the maximum retry count is reached.
   *
   * @param exception  The original {@link ExecutionException}
   * @param forRead if true, implies this is intended for the RECORD_READ_BINGE type else
   *                it is for the RECORD_WRITE_BINGE type
   * @param retryListener object holding logic to execute within the retry loop
   * @param callable callable that represents the actions to execute after retrieving a
   *                 BingeResult
   * @param bingeId id of the Binge operation, used for logging
   * @return the result of the reads or writes that finally succeeded.
   */
  BingeRetryResult retryLoop(ExecutionException exception,
                             boolean forRead,
                             RetryListener retryListener,
                             Callable<BingeResult> callable,
                             String bingeId) {
    // Cast to long before multiplying so the milliseconds cannot overflow int. For example, 5
    // seconds with a ratio of 2 waits 5, 10, then 20 seconds.
    long delay = (long) syncRetryConfig.getBatchRetryInitialDelaySeconds() * 1000;
    int i = 1;
    // With a maximum retry count of zero the loop never runs, and the original exception is thrown
    // below.
    while (i <= syncRetryConfig.getMaxBatchRetryCount()) { // NOSONAR
      // Logged before every sleep, including the first, with the latest exception.
      LOG.warn(String.format(RETRY_LOG_MESSAGE, delay / 1000, bingeId), exception);
      sleepFor(delay);
      try {
        // The attempt number i is recorded, so the result reports 1 when the first retry succeeds.
        BingeRetryResult bingeRetryResult = new BingeRetryResult(callable.call(), i, exception);
        retryListener.retrySucceeded(forRead);
        return bingeRetryResult;
      } catch (ExecutionException e) {
        // Every ExecutionException uses up a retry. Only one caused by RetryException replaces the
        // exception reported and counts as a failed retry.
        if (e.getCause() instanceof RetryException) {
          exception = e;
          retryListener.retryFailed(forRead);
        }
        delay *= syncRetryConfig.getFinalizeBulkLoadBackoffRatio();
        i++;
      } catch (Exception e) {
        // Any other failure stops retrying at once and skips the listener callbacks.
        throw new RuntimeException(e); // NOSONAR
      }
    }

    retryListener.maxRetriesExceeded(forRead);
    throw new BingePostProcessingException(exception);
  }

  private static void sleepFor(long delay) {
    try {
      Thread.sleep(delay);
    } catch (InterruptedException ie) {
      //swallow exception.
    }
  }
}
