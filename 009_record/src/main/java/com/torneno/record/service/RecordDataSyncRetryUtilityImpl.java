/*
 * Wraps one record data sync call and decides what happens after a failure. Successful results and
 * non-retriable failures are returned at once. For retriable failures, designer saves and imports
 * run the sync a second time immediately. Other causes schedule a one-time sync job, with an
 * exponentially growing delay, until the attempt count passes the limit. Any exception thrown
 * along the way becomes an interrupted result.
 */
package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.RetriableRecordDataSyncException;
import com.torneno.record.datasync.error.SyncManuallyCanceledException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.util.Date;
import java.util.concurrent.Callable;

import static com.torneno.record.service.RecordDataSyncRetryUtilityLoggingString.CANCELED;
import static com.torneno.record.service.RecordDataSyncRetryUtilityLoggingString.ERROR_NO_RETRY;
import static com.torneno.record.service.RecordDataSyncRetryUtilityLoggingString.RETRY;
import static com.torneno.record.service.RecordDataSyncRetryUtilityLoggingString.SCHEDULING_NEW_JOB;
import static com.torneno.record.service.RecordDataSyncRetryUtilityLoggingString.UNKNOWN_EXCEPTION;
import static com.torneno.record.service.RecordDataSyncRetryUtilityLoggingString.UNRECOVERABLE_ERROR;

public class RecordDataSyncRetryUtilityImpl implements RecordDataSyncRetryUtility {
    private static final LoggerProvider LOG = LoggerProvider.get(BulkLoadServiceImpl.class);

    @VisibleForTesting
    static final int MAX_SCHEDULED_RETRIES = 3;
    /**
     * Supplies the current time for the retry trigger date; tests replace it through setClock.
     */
    private Clock clock = Clock.systemUTC();

    private ScheduleManager scheduleManager;
    private final RecordDataSyncRetryConfiguration recordDataSyncRetryConfiguration;
    private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;

    public RecordDataSyncRetryUtilityImpl(ScheduleManager scheduleManager,
                                          RecordDataSyncRetryConfiguration recordDataSyncRetryConfiguration,
                                          RecordAdsExceptionTranslator recordAdsExceptionTranslator
    ) {
        this.scheduleManager = scheduleManager;
        this.recordDataSyncRetryConfiguration = recordDataSyncRetryConfiguration;
        this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    }

    @Override
    public ReplicaLoadResult syncRecordData(Callable<ReplicaLoadResult> recordSyncFn,
                                            SupportsReadOnlyReplicatedRecordType recordType,
                                            ReplicaLoadContext context) {
        try {
            ReplicaLoadResult result = recordSyncFn.call();

            // If sync succeeded no extra cleanup is required
            if (result.wasSuccessful()) {
                return result;
            }

            RecordDataSyncException ex = result.getException();

            // failure that cannot be retried
            if (!(ex instanceof RetriableRecordDataSyncException)) {
                if (ex instanceof SyncManuallyCanceledException) {
                    LOG.nonSensitive().warn(result.getException(), CANCELED);
                } else {
                    LOG.nonSensitive().error(result.getException(), UNRECOVERABLE_ERROR);
                }
                return result;
            }

            // designer saves and imports retry right away instead of scheduling a new job
            if (context.getReplicaLoadCause() == ReplicaLoadCause.DESIGNER_SAVE || context.getReplicaLoadCause().isAnyTypeOfImport()) {
                LOG.nonSensitive().warn(result.getException(), RETRY);
                return recordSyncFn.call();
            }

            int replicaLoadContextAttempt = context.getAttempts();

            if (replicaLoadContextAttempt <= MAX_SCHEDULED_RETRIES) {
                int retryDelayInMinutes = calculateRetryDelayMinutes(replicaLoadContextAttempt);
                // A delay at or above the configured maximum schedules nothing and logs nothing,
                // so the result comes back without the will-retry mark.
                if (retryDelayInMinutes < recordDataSyncRetryConfiguration.getMaxDelayMinutes()) {
                    LOG.nonSensitive().warn(result.getException(), SCHEDULING_NEW_JOB);
                    // the new job runs with the attempt count incremented
                    scheduleManager.scheduleOneTimeTrigger(recordType, context.getReplicaLoadCause(),
                            new Date(clock.millis() + retryDelayInMinutes * 60L * 1000L),
                            context.getAttempts() + 1);
                    result.setWillRetry();
                }
            } else {
                LOG.nonSensitive().warn(result.getException(), ERROR_NO_RETRY);
            }

            return result;
        }
        catch (Exception e) {
            // Covers exceptions from the sync callable itself and from scheduling, and turns them
            // into an interrupted result through the exception translator.
            LOG.nonSensitive().error(e, UNKNOWN_EXCEPTION);
            return ReplicaLoadResultFactory.asInterrupted(recordAdsExceptionTranslator.translateException(e));
        }
    }

    // Use exponential backoff to base the delay on
    private int calculateRetryDelayMinutes(int attemptNumber) {
        // An attempt of 1 or lower uses the initial delay; each further attempt multiplies the
        // delay by the backoff ratio and truncates. With an initial 5 minutes and a ratio of 2.0,
        // attempts 1, 2 and 3 give 5, 10 and 20 minutes. With a ratio of 1.5, attempt 3 goes 5, 7,
        // then 10.
        int retryDelayInMinutes = recordDataSyncRetryConfiguration.getInitialDelayMinutes();
        for (; attemptNumber > 1; attemptNumber--) {
            retryDelayInMinutes = (int) (retryDelayInMinutes * recordDataSyncRetryConfiguration.getBackoffRatio());
        }
        return retryDelayInMinutes;
    }

    @VisibleForTesting
    public void setClock(Clock clock) {
        this.clock = clock;
    }
}
