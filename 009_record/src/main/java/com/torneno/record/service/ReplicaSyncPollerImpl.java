/*
 * Tracks pending replica load triggers and completes a future for each once its load event in the
 * database reaches a finished state. Callers register a trigger name with a record type UUID and
 * get a CompletableFuture back; a scheduled task queries the load event service as admin, turns
 * each finished event into a success or interrupted result, and removes the resolved trigger. The
 * concurrent map is the state shared between caller threads and the polling thread, and close
 * shuts the executor down so no later polls are started.
 */
package com.torneno.record.service;

import static com.torneno.record.service.RecordSyncPollerLoggingString.DONE_POLLING;
import static com.torneno.record.service.RecordSyncPollerLoggingString.NOTHING_TO_POLL;
import static com.torneno.record.service.RecordSyncPollerLoggingString.POLLING_FAILED;

import com.torneno.monitoring.prometheus.MonitoredScheduledThreadPoolExecutor;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.RetriableRecordDataSyncException;
import com.torneno.record.datasync.error.SyncErrors;
import com.torneno.record.datasync.error.UnretriableRecordDataSyncException;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventReadService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReplicaSyncPollerImpl implements
        ReplicaSyncPoller,
        AutoCloseable {
    private static final LoggerProvider LOG = LoggerProvider.get(ReplicaSyncPollerImpl.class);

    /**
     * Delay counted from the end of one poll to the start of the next, so polls never overlap; the
     * first poll runs immediately.
     */
    private static final long TIME_BETWEEN_POLL_MS = 5000L;
    private static final long INITIAL_DELAY_MS = 0L;

    private final ReplicaLoadEventReadService replicaLoadEventReadService;
    private final SpringSecurityContext springSecurityContext;
    /**
     * Keyed by trigger name; registering an existing name replaces the earlier entry, whose future
     * is then never completed by this poller.
     */
    private final ConcurrentHashMap<String, FutureLoadResultAndRecordTypeUuid> triggerNameToFutureLoadResultMap;

    private final ScheduledExecutorService pollingExecutorService;

    public ReplicaSyncPollerImpl(
            ReplicaLoadEventReadService replicaLoadEventReadService,
            SpringSecurityContext springSecurityContext
    ) {
        this(
                replicaLoadEventReadService,
                springSecurityContext,
                new ConcurrentHashMap<>(),
                MonitoredScheduledThreadPoolExecutor.newMonitoredScheduledThreadPool(1, "ReplicaSyncPollerImpl")
        );
    }

    @VisibleForTesting
    ReplicaSyncPollerImpl(
            ReplicaLoadEventReadService replicaLoadEventReadService,
            SpringSecurityContext springSecurityContext,
            ConcurrentHashMap<String, FutureLoadResultAndRecordTypeUuid> triggerNameToFutureLoadResultMap,
            ScheduledExecutorService pollingExecutorService
    ) {
        this.replicaLoadEventReadService = replicaLoadEventReadService;
        this.springSecurityContext = springSecurityContext;
        this.triggerNameToFutureLoadResultMap = triggerNameToFutureLoadResultMap;
        this.pollingExecutorService = pollingExecutorService;

        // Polling starts as soon as the object is constructed, including through the test
        // constructor, so an injected executor begins running pollForLoadEvents at once.
        this.pollingExecutorService.scheduleWithFixedDelay(
                this::pollForLoadEvents,
                INITIAL_DELAY_MS,
                TIME_BETWEEN_POLL_MS,
                TimeUnit.MILLISECONDS
        );
    }

    @Override
    public Future<ReplicaLoadResult> registerTrigger(String triggerName, String recordTypeUuid) {
        // Returned to the caller now and completed later on the polling thread by resolveFuture.
        CompletableFuture<ReplicaLoadResult> future = new CompletableFuture<>();
        triggerNameToFutureLoadResultMap.put(triggerName, new FutureLoadResultAndRecordTypeUuid(future, recordTypeUuid));
        return future;
    }

    @Override
    public Optional<Future<ReplicaLoadResult>> getFutureForRecordType(String recordTypeUuid) {
        // If several triggers are registered for the same record type, which future is returned
        // depends on the map's iteration order.
        return triggerNameToFutureLoadResultMap.values().stream()
                .filter(tuple -> recordTypeUuid.equals(tuple.recordTypeUuid))
                .findFirst()
                .map(tuple -> tuple.future);
    }

    @Override
    public boolean isTriggerRegisteredForRecordType(String recordTypeUuid) {
        return triggerNameToFutureLoadResultMap.values().stream()
                .anyMatch(tuple -> recordTypeUuid.equals(tuple.recordTypeUuid));
    }

    @VisibleForTesting
    void pollForLoadEvents() {
        // Skips the admin context and the database call entirely when no trigger is pending.
        if (triggerNameToFutureLoadResultMap.isEmpty()) {
            LOG.nonSensitive().info(NOTHING_TO_POLL);
            return;
        }

        try {
            springSecurityContext.runAsAdmin(() -> {
                // Copies the keys so the query works on a fixed snapshot while callers may keep
                // registering triggers concurrently.
                Set<String> triggerNames = new HashSet<>(triggerNameToFutureLoadResultMap.keySet());
                if (LOG.isInfoEnabled()) {
                    LOG.sensitive().info(String.format("Polling for statuses of triggers [%s]...", triggerNames));
                }
                // Only triggers present in the returned map can be resolved; any trigger missing
                // from it stays registered for the next poll.
                Map<String, ReplicaLoadEvent> loadEventsForTriggers = replicaLoadEventReadService.getLoadEventForTriggers(triggerNames);
                LOG.nonSensitive().info(DONE_POLLING);

                for (Map.Entry<String, ReplicaLoadEvent> loadEventEntry : loadEventsForTriggers.entrySet()) {
                    // Unfinished events are left in the map so the same trigger is queried again
                    // after the next delay.
                    if (loadEventEntry.getValue().getStatus().isFinished()) {
                        resolveFuture(loadEventEntry.getKey(), loadEventEntry.getValue());
                    }
                }

                return null;
            });
        } catch (Exception e) {
            // Logging instead of rethrowing keeps the periodic task scheduled, since an exception
            // escaping a fixed-delay task cancels all later runs.
            LOG.nonSensitive().error(e, POLLING_FAILED);
        }
    }

    private void resolveFuture(String triggerName, ReplicaLoadEvent loadEvent) {
        FutureLoadResultAndRecordTypeUuid futureAndRecordTypeUuid = triggerNameToFutureLoadResultMap.get(triggerName);

        ReplicaLoadResult replicaLoadResult;
        // A finished status that is not completed is treated as interrupted, and the cause is
        // rebuilt from the error code stored for the event.
        if (loadEvent.getStatus().isCompleted()) {
            replicaLoadResult = ReplicaLoadResultFactory.asSuccess(loadEvent.getTotalSourceRows(), loadEvent.getRowsSynced());
        } else {
            replicaLoadResult = ReplicaLoadResultFactory.asInterrupted(reconstructException(loadEvent));
        }

        CompletableFuture<ReplicaLoadResult> future = futureAndRecordTypeUuid.future;
        future.complete(replicaLoadResult);
        // After removal the trigger is no longer polled and no longer counts for
        // isTriggerRegisteredForRecordType or getFutureForRecordType.
        triggerNameToFutureLoadResultMap.remove(triggerName);
    }

    private RecordDataSyncException reconstructException(ReplicaLoadEvent failedLoadEvent) {
        // Chooses a retriable or unretriable exception from the stored error code via SyncErrors,
        // keeping its arguments; with no stored error code a generic sync exception is used
        // instead.
        return replicaLoadEventReadService.getFailedLoadEventErrorCode(failedLoadEvent)
                .map(errorCodeWithArgs -> {
                    ErrorCode errorCode = errorCodeWithArgs.getErrorCode();
                    Object[] errorCodeArgs = errorCodeWithArgs.getArguments();
                    if (SyncErrors.isErrorRetriable(errorCode)) {
                        return new ReconstructedRetriableDataSyncException(errorCode, errorCodeArgs);
                    } else {
                        return new ReconstructedUnretriableDataSyncException(errorCode, errorCodeArgs);
                    }
                })
                .orElseGet(() -> new GenericDataSyncException(new RuntimeException("Load event error not found")));
    }

    @Override
    public void close() throws Exception {
        if (pollingExecutorService != null) {
            pollingExecutorService.shutdown();
        }
    }

    /**
     * Concrete subclasses that let the poller build retriable and unretriable exceptions from a
     * stored error code and its arguments.
     */
    private static final class ReconstructedRetriableDataSyncException extends RetriableRecordDataSyncException {
        public ReconstructedRetriableDataSyncException(ErrorCode errorCode, Object... errorCodeArgs) {
            super(errorCode, errorCodeArgs);
        }
    }

    private static final class ReconstructedUnretriableDataSyncException extends UnretriableRecordDataSyncException {
        public ReconstructedUnretriableDataSyncException(ErrorCode errorCode, Object... errorCodeArgs) {
            super(errorCode, errorCodeArgs);
        }
    }

    /**
     * Pairs a pending future with its record type UUID so lookups by record type can scan the map
     * values without a second index.
     */
    @VisibleForTesting
    static final class FutureLoadResultAndRecordTypeUuid {
        private final CompletableFuture<ReplicaLoadResult> future;
        private final String recordTypeUuid;

        public FutureLoadResultAndRecordTypeUuid(CompletableFuture<ReplicaLoadResult> future, String recordTypeUuid) {
            this.future = future;
            this.recordTypeUuid = recordTypeUuid;
        }
    }

}
