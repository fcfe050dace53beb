/*
 * Retries fetching a BINGE result after an ExecutionException, waiting before each call and
 * multiplying the wait by the configured backoff ratio after each failed call. It stops after as
 * many calls as the configured maximum read retry count and then throws a
 * BingePostProcessingException wrapping the kept exception. With a 2 second initial delay and a
 * ratio of 1.5 the waits are 2000, 3000 and 4500 ms.
 */
package com.torneno.record.data.sourceloaders;

import com.appian.ads.core.retry.RetryException;
import com.appian.data.client.binge.api.BingeResult;
import com.torneno.record.data.recordloaders.BingeFinalizeRetryResult;
import com.torneno.record.datasync.error.BingePostProcessingException;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class BingeFinalizeRetryHelper {
    private static final Logger LOG = Logger.getLogger(BingeFinalizeRetryHelper.class);

    private static final String RETRY_LOG_MESSAGE = "Error getting BINGE results. Retrying after %d seconds. Binge Id : %s";
    private final RecordDataSyncRetryConfiguration syncRetryConfig;


    public BingeFinalizeRetryHelper(RecordDataSyncRetryConfiguration syncRetryConfig) {
        this.syncRetryConfig = syncRetryConfig;
    }


    public BingeFinalizeRetryResult retryLoop(ExecutionException exception, Callable<BingeResult> resultCallable, String bingeId) {
        long delay = syncRetryConfig.getBatchRetryInitialDelaySeconds() * 1000L;
        int retryCount = 1;
        // If the maximum is zero or less the callable is never called and the incoming exception
        // is wrapped and thrown.
        while(retryCount <= syncRetryConfig.getMaxBatchReadRetryCount()) {
            LOG.warn(String.format(RETRY_LOG_MESSAGE, delay / 1000, bingeId), exception);
            sleepFor(delay);

            try {
                BingeResult bingeResult = resultCallable.call();
                // retryCount counts calls made, including the one that succeeded.
                return new BingeFinalizeRetryResult(bingeResult, retryCount, exception);
            } catch (ExecutionException ex) {
                // Every ExecutionException is retried, but only one caused by RetryException
                // replaces the exception kept for the result or the final throw.
                if (ex.getCause() instanceof RetryException) {
                    exception = ex;
                }
                // The cast drops any fractional milliseconds from the scaled delay.
                delay = (long) (delay * syncRetryConfig.getFinalizeBulkLoadBackoffRatio());
                retryCount += 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        throw new BingePostProcessingException(exception);
    }

    private static void sleepFor(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ie) {
            //nothing to do
        }
    }
}
