/*
 * Retries a failed batch read or write a fixed two times, waiting the configured initial delay and
 * then twice that, and reports each attempt's outcome to a RetryListener. The same read/write flag
 * picks the log message and is passed to every listener call. Exceptions of the unretriable type
 * are rethrown at once, before any wait. A second method adds each batch's retry count to a
 * running total kept by the caller and rethrows the batch's last exception once that total passes
 * the configured maximum. Waiting goes through a replaceable sleeper that falls back to
 * Thread.sleep.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.record.datasync.error.UnretriableRecordDataSyncException;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class BatchRetryHelper {
    private static final LoggerProvider LOG = LoggerProvider.get(BatchRetryHelper.class);

    private static final String BATCH_READ_RETRY_LOG_MESSAGE = "Error reading batch. Retrying after %d seconds.";
    private static final String BATCH_WRITE_RETRY_LOG_MESSAGE = "Error writing batch. Retrying after %d seconds.";
    private static final String MAX_BATCH_RETRY_LOG_MESSAGE = "Exceeded %d batch retry attempts.";
    /**
     * Keyed by the forRead flag: true selects the read message and false the write message, so
     * retryLoop needs no branch.
     */
    private static final Map<Boolean, String> BATCH_RETRY_LOG_MESSAGES = ImmutableMap.of(
            Boolean.TRUE, BATCH_READ_RETRY_LOG_MESSAGE, Boolean.FALSE, BATCH_WRITE_RETRY_LOG_MESSAGE
    );
    private final RecordDataSyncRetryConfiguration syncRetryConfig;
    /**
     * Receives the delay in milliseconds; a null argument to the constructor falls back to the
     * static sleep below.
     */
    private final Consumer<Long> sleeper;

    public BatchRetryHelper(final RecordDataSyncRetryConfiguration syncRetryConfig,
                            final Consumer<Long> sleeper) {
        this.syncRetryConfig = syncRetryConfig;
        this.sleeper = sleeper == null ? BatchRetryHelper::sleep : sleeper;
    }

    public BatchRetryHelper(final RecordDataSyncRetryConfiguration syncRetryConfig) {
        this(syncRetryConfig, null);
    }

    /**
     * Called after a first attempt has already failed with the given exception; returns the first
     * successful supplier result wrapped with its retry count, or throws the most recent failure
     * once both delays are used.
     */
    public <T> RetryResult<T> retryLoop(RuntimeException exception,
                                        boolean forRead,
                                        RetryListener retryListener,
                                        Supplier<T> resultSupplier) {
        // Checked before the loop so an unretriable first failure is rethrown without any wait or
        // listener call.
        throwIfUnretriable(exception);

        long initialRetryDelay = syncRetryConfig.getBatchRetryInitialDelaySeconds() * 1000L;
        // For an initial delay of 5 seconds this gives waits of 5000 ms and then 10000 ms, so at
        // most two retries.
        long[] batchRetryDelaysMills = new long[] {initialRetryDelay, initialRetryDelay * 2};


        int retryCount = 0;
        for (long delay : batchRetryDelaysMills) {
            retryCount++;
            LOG.sensitive().warn(
                    String.format(BATCH_RETRY_LOG_MESSAGES.get(forRead), delay / 1000),
                    exception);
            sleeper.accept(delay);

            try {
                // The result is built only if the supplier returns; retryCount is 1 on the first
                // retry and 2 on the second.
                RetryResult<T> retryResult = new RetryResult<>(forRead, resultSupplier.get(), retryCount, exception);
                retryListener.retrySucceeded(forRead);
                return retryResult;
            } catch (RuntimeException retryException) {
                retryListener.retryFailed(forRead);
                // An unretriable failure during a retry ends the loop at once, so
                // maxRetriesExceeded is not reported for it.
                throwIfUnretriable(retryException);
                // Keeping the latest failure means the throw after the loop, and the exception
                // stored in a later result, is the most recent one.
                exception = retryException;
            }
        }

        retryListener.maxRetriesExceeded(forRead);

        throw exception;
    }

    /**
     * A result with no retries leaves the total unchanged. Example: running total 3, this result's
     * count 2, maximum 4 gives 5, which is over 4, so the listener is told and the result's last
     * exception is thrown; with a total of 2 it would return 4.
     */
    int incrementTotalBatchRetryCountOrThrowIfExceededMaxRetries(RetryResult<?> retryResult,
                                                                 int totalBatchRetryCount,
                                                                 RetryListener retryListener) {

        int maxBatchRetryCount = syncRetryConfig.getMaxBatchReadRetryCount();
        if (retryResult.getRetryCount() > 0) {
            totalBatchRetryCount += retryResult.getRetryCount();

            if (totalBatchRetryCount > maxBatchRetryCount) {

                LOG.sensitive().warn(String.format(MAX_BATCH_RETRY_LOG_MESSAGE, maxBatchRetryCount));
                retryListener.maxRetriesExceeded(retryResult.isForRead());

                throw retryResult.getLastException();
            }
        }

        return totalBatchRetryCount;
    }

    private static void throwIfUnretriable(RuntimeException exception) {
        if (exception instanceof UnretriableRecordDataSyncException) {
            throw exception;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            //nothing to do
        }
    }
}
