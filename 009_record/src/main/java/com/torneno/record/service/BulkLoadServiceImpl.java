/*
 * Runs a full load of one replicated record type's data into its replica and records how it went.
 * Both entry points go through loadAllRecordRowsInner. It creates a load event, resolves the
 * record type, and runs the load through the retry utility inside duration metrics. Then it acts
 * on the result: it chooses whether to keep or invalidate the current data, sends alert emails and
 * counts failures, completes the event with a status, writes load errors and broadcasts success.
 * The load event created first is the shared record that every later step updates.
 */
package com.torneno.record.service;

import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.REPLICA_LOAD_DURATION;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.TOTAL_DURATION;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.ABORTED;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.CANCELLED;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.COMPLETED;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.FAILED;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.FAILED_AND_SKIPPED;
import static com.torneno.record.replicaloadevent.ReplicaLoadEventStatus.FAILED_WILL_RETRY;
import static com.torneno.record.service.events.RecordSyncEventType.BULK_LOAD_SUCCESS;

import com.torneno.eventobservers.EventBroadcaster;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.domain.SyncStats;
import com.torneno.record.data.recordloaders.RecordTypeDataLoadService;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadCountLogger;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replica.RecordSyncAlertEmailer;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriter;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventReadService;
import com.torneno.record.service.events.SyncEventInfo;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.google.common.annotations.VisibleForTesting;

import io.prometheus.client.Histogram;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service is responsible for synchronizing records data from external source into a replica.
 */
public class BulkLoadServiceImpl implements BulkLoadService {
	private static final LoggerProvider LOG = LoggerProvider.get(BulkLoadServiceImpl.class);
	/**
	 * Not set by the constructor, so it must be injected through setRetryUtility before any load
	 * runs, because syncRecordDataWithScheduledRetryOnFailure calls it directly.
	 */
	private RecordDataSyncRetryUtility retryUtility;

	private final RecordTypeDataLoadService recordTypeDataLoadService;
	private final SpringSecurityContext springSecurityContext;
	private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
	private final ReplicaEventWriter replicaEventWriter;
	private final ReplicaLoadErrorWriter replicaLoadErrorWriter;
	private final RecordSyncAlertEmailer recordSyncAlertEmailer;
	private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
	private final ReplicaLoadEventReadService replicaLoadEventReadService;
	private final SyncedDataValidityHelper syncedDataValidityHelper;
	private final SyncStatsService syncStatsService;
	private final EventBroadcaster eventBroadcaster;
	private final SyncedRecordTypeProvider syncedRecordTypeProvider;

	public BulkLoadServiceImpl(
			RecordTypeDataLoadService recordTypeDataLoadService,
			SpringSecurityContext springSecurityContext,
			RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
			ReplicaEventWriter replicaEventWriter,
			ReplicaLoadErrorWriter replicaLoadErrorWriter,
			RecordSyncAlertEmailer recordSyncAlertEmailer,
			RecordAdsExceptionTranslator recordAdsExceptionTranslator,
			ReplicaLoadEventReadService replicaLoadEventReadService,
			SyncedDataValidityHelper syncedDataValidityHelper,
			SyncStatsService syncStatsService,
			EventBroadcaster eventBroadcaster,
			SyncedRecordTypeProvider syncedRecordTypeProvider) {
		this.recordTypeDataLoadService = recordTypeDataLoadService;
		this.springSecurityContext = springSecurityContext;
		this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
		this.replicaEventWriter = replicaEventWriter;
		this.replicaLoadErrorWriter = replicaLoadErrorWriter;
		this.recordSyncAlertEmailer = recordSyncAlertEmailer;
		this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
		this.replicaLoadEventReadService = replicaLoadEventReadService;
		this.syncedDataValidityHelper = syncedDataValidityHelper;
		this.syncStatsService = syncStatsService;
		this.eventBroadcaster = eventBroadcaster;
		this.syncedRecordTypeProvider = syncedRecordTypeProvider;
	}

	@Autowired
	@Lazy
	public void setRetryUtility(final RecordDataSyncRetryUtility retryUtility) {
		this.retryUtility = retryUtility;
	}

	/**
	 * Passes the record type in already resolved, so the provider lookup is skipped, and no
	 * tracing span is opened. A failed result is thrown as its exception instead of being
	 * returned.
	 */
	@VisibleForTesting
	public void loadAllRecordRowsForTests(
			SupportsReadOnlyReplicatedRecordType recordType,
			ReplicaLoadContext replicaLoadContext) {
		ReplicaLoadResult replicaLoadResult = this.loadAllRecordRowsInner(
				recordType.getUuid(),
				Optional.of(recordType),
				replicaLoadContext);
		if (replicaLoadResult.wasFailure()) {
			throw replicaLoadResult.getException();
		}
	}

	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public ReplicaLoadResult loadAllRecordRows(String recordTypeUuid, ReplicaLoadContext replicaLoadContext) {
		try (CloseableSpan ignored = TracingHelper.createCloseableSpan("loadAllRecordRows")) {
			return loadAllRecordRowsInner(recordTypeUuid, Optional.empty(), replicaLoadContext);
		}
		
	}

	private ReplicaLoadResult loadAllRecordRowsInner(String recordTypeUuid, Optional<SupportsReadOnlyReplicatedRecordType> recordTypeOpt, ReplicaLoadContext replicaLoadContext) {
		return springSecurityContext.runAsAdmin(() -> {
			// The event is created before the record type is resolved, so a lookup failure is
			// still recorded against an event.
			ReplicaLoadEvent replicaLoadEvent = replicaEventWriter.createLoadEvent(recordTypeUuid, replicaLoadContext);

			SupportsReadOnlyReplicatedRecordType recordType;
			// A lookup failure skips the retry utility, the status mapping, the counters and the
			// load error rows. The event is completed as FAILED here and the interrupted result is
			// returned at once.
			try {
				recordType = getSyncedRecordType(recordTypeUuid, recordTypeOpt);
			} catch (Exception ex) {
				ReplicaLoadResult replicaLoadResult = ReplicaLoadResultFactory.asInterrupted(recordAdsExceptionTranslator.translateException(ex));
				replicaEventWriter.completeLoadEvent(replicaLoadEvent, FAILED, replicaLoadResult);
				logException(replicaLoadResult.getException(), recordTypeUuid);
				return replicaLoadResult;
			}

			RecordReplicaLoadCountLogger countLogger = recordReplicaLoadMetricsLogger.getCounterLogger();
			// The retry utility runs the timed load and returns its result, which may report
			// willRetry when another attempt has been scheduled.
			ReplicaLoadResult replicaLoadResult = syncRecordDataWithScheduledRetryOnFailure(recordTypeUuid, replicaLoadContext, recordType, replicaLoadEvent);

			// This must run before the status is chosen below, because cleanup can mark the result
			// as skipped and that turns FAILED into FAILED_AND_SKIPPED.
			if( !replicaLoadResult.wasSuccessful()) {
				processFailedSync(recordTypeUuid, replicaLoadContext, replicaLoadResult, recordType, countLogger, replicaLoadEvent);
			}

			// More than one attempt means this run is a retry. For example, attempts = 3 ending in
			// success observes 2 as the successful retry attempt.
			if (replicaLoadContext.getAttempts() > 1) {
				countLogger.logRetriedReplicaLoad(replicaLoadContext.getReplicaLoadCause());
				if (replicaLoadResult.wasSuccessful()) {
					recordReplicaLoadMetricsLogger.getObserveLogger().observe(REPLICA_LOAD_SUCCESSFUL_RETRY_ATTEMPT, replicaLoadContext.getAttempts() - 1);
				}
			}

			// A cancelled result already had its event completed inside processFailedSync, so it
			// is not completed a second time here.
			if (!replicaLoadResult.wasManuallyCancelled()) {
				replicaEventWriter.completeLoadEvent(replicaLoadEvent, getReplicaLoadResultStatus(replicaLoadResult), replicaLoadResult);
			}

			// Load errors are stored under the event id for both failures and manual
			// cancellations.
			if (replicaLoadResult.wasFailure() || replicaLoadResult.wasManuallyCancelled()) {
				replicaLoadErrorWriter.createLoadErrors(replicaLoadEvent.getId(), recordTypeUuid, replicaLoadResult.getException());
			}

			// Only success broadcasts BULK_LOAD_SUCCESS, carrying the cause code and the event id
			// as the sync id.
			if (replicaLoadResult.wasSuccessful()) {
				eventBroadcaster.notify(
						BULK_LOAD_SUCCESS,
						SyncEventInfo.builder(recordTypeUuid)
								.replicaLoadCauseCode(replicaLoadContext.getReplicaLoadCause().getCode())
								.syncId(replicaLoadEvent.getId())
								.build());
			}

			return replicaLoadResult;
		});
	}

	/**
	 * TOTAL_DURATION times the whole attempt through the metrics logger. REPLICA_LOAD_DURATION is
	 * observed only when the load succeeds, so failed attempts never enter that histogram.
	 */
	private ReplicaLoadResult syncRecordDataWithScheduledRetryOnFailure(String recordTypeUuid, ReplicaLoadContext replicaLoadContext, SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadEvent replicaLoadEvent) throws ScheduleManagerException {
		return retryUtility.syncRecordData(
				() -> recordReplicaLoadMetricsLogger.timeSyncAndLogMetrics(
						TOTAL_DURATION,
						recordTypeUuid,
						recordType.getSourceConfiguration().getSourceType(),
						recordType.getSourceConfiguration().getSourceSubType(),
						replicaLoadContext,
						() -> {
							Histogram.Timer loadTimer = recordReplicaLoadMetricsLogger.getTimerLogger().startTimer(REPLICA_LOAD_DURATION);
							ReplicaLoadResult result = recordTypeDataLoadService.loadRecordDataToReplica(
									recordType,
									replicaLoadContext,
									replicaLoadEvent);
							// Stamped on every result, not just successes. The failed-and-skipped
							// email later reads this value from a failed result.
							result.setLastUpdatedMs(System.currentTimeMillis());
							if (result.wasSuccessful()) {
								loadTimer.observeDuration();
								// Sync stats are updated only after a successful load.
								captureRecordTypeStats(recordType, result);
							}

							return result;
						}),
				recordType,
				replicaLoadContext);
	}

	/**
	 * Cleanup (skip or invalidate) runs only when no retry is scheduled. Logging then branches on
	 * aborted, then cancelled, then everything else. A result that will retry and is neither
	 * aborted nor cancelled still lands in the last branch and is counted as a failed load.
	 */
	private void processFailedSync(String recordTypeUuid, ReplicaLoadContext replicaLoadContext, ReplicaLoadResult replicaLoadResult, SupportsReadOnlyReplicatedRecordType recordType, RecordReplicaLoadCountLogger countLogger, ReplicaLoadEvent replicaLoadEvent) {
		if( !replicaLoadResult.willRetry()) {
			cleanupAfterADSWriteAttempt(replicaLoadContext, recordType, replicaLoadResult);
		}

		RecordDataSyncException exception = replicaLoadResult.getException();
		if (replicaLoadResult.wasAborted()) {
			countLogger.logAbortedReplicaLoad(replicaLoadContext.getReplicaLoadCause());
			LOG.nonSensitive().info(exception, BulkLoadLoggingString.ABORTED, recordTypeUuid);
		} else if (replicaLoadResult.wasManuallyCancelled()) {
			LOG.nonSensitive().warn(exception, BulkLoadLoggingString.MANUALLY_CANCELED, recordTypeUuid);
			// The event is re-read by id and that fresh copy is completed, rather than the
			// instance held by the caller.
			replicaEventWriter.completeLoadEvent(replicaLoadEventReadService.get(replicaLoadEvent.getId()), getReplicaLoadResultStatus(replicaLoadResult), replicaLoadResult);
			// A failure while logging the cancel metric is only logged, so it cannot stop the rest
			// of the failure handling.
			try {
				recordReplicaLoadMetricsLogger.logCanceledSyncProductMetric(
						recordType.getSourceConfiguration(),
						replicaLoadEvent.getReplicaLoadCause(),
						RecordReplicaLoadMetricsLogger.SynCancellationStatus.SYNC_CANCELED);
			} catch (Exception e) {
				LOG.nonSensitive().error(e, BulkLoadLoggingString.ERROR_LOGGING_CANCELED_SYNC);
			}
		} else {
			countLogger.logFailedReplicaLoad(replicaLoadContext.getReplicaLoadCause());
			logException(exception, recordTypeUuid);
		}
	}

	/**
	 * Either keeps the current live data, marking the result skipped and recording a metric, or
	 * invalidates it. Scheduled loads send an email in both branches, naming the last-updated time
	 * only when the data is kept.
	 */
	private void cleanupAfterADSWriteAttempt(ReplicaLoadContext replicaLoadContext, SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadResult replicaLoadResult) {
		ReplicaLoadCause replicaLoadCause = replicaLoadContext.getReplicaLoadCause();
		boolean continueUsingCurrentLiveData =
				continueUsingCurrentLiveData(recordType, replicaLoadCause, replicaLoadResult);
		if (continueUsingCurrentLiveData) {
			replicaLoadResult.setWasSkipped();
			recordReplicaLoadMetricsLogger.logFailedAndSkippedRecordSyncProductMetric(
					recordType.getSourceConfiguration().getSourceType(),
					recordType.getSourceConfiguration().getSourceSubType(),
					replicaLoadContext);

			if (replicaLoadCause == ReplicaLoadCause.SCHEDULED) {
				recordSyncAlertEmailer.sendFailedAndSkippedEmail(recordType, replicaLoadResult.getLastUpdatedMs());
			}
		} else {
			if (replicaLoadCause == ReplicaLoadCause.SCHEDULED) {
				recordSyncAlertEmailer.sendScheduledFullSyncFailureEmail(recordType);
			}

			// don't want to continue using current live data, so invalidate current data
			syncedDataValidityHelper.invalidate(recordType.getUuid());
		}
	}

	/**
	 * For a manual cancellation, currently valid data is always kept, whatever the cause or
	 * skip-failure setting. Otherwise three things must all hold: the cause is SCHEDULED,
	 * MANUAL_REQUEST or IMPORT_FORCED_SYNC, skip failure is enabled, and the data is valid. For
	 * example, a scheduled load with skip failure disabled returns false, and its data is
	 * invalidated.
	 */
	private boolean continueUsingCurrentLiveData(
			SupportsReadOnlyReplicatedRecordType recordType,
			ReplicaLoadCause replicaLoadCause,
			ReplicaLoadResult replicaLoadResult) {
		if (replicaLoadResult.wasManuallyCancelled()) {
			return syncedDataValidityHelper.isValid(recordType.getUuid());
		} else {
			return (replicaLoadCause == ReplicaLoadCause.SCHEDULED ||
					replicaLoadCause == ReplicaLoadCause.MANUAL_REQUEST ||
					replicaLoadCause == ReplicaLoadCause.IMPORT_FORCED_SYNC) &&
					recordType.getSourceConfiguration().isSkipFailureEnabled() &&
					syncedDataValidityHelper.isValid(recordType.getUuid());
		}
	}

	/**
	 * The first matching check wins, so the order sets precedence. A cancelled result is CANCELLED
	 * even if it also reports willRetry, and FAILED_AND_SKIPPED is reached only when the result is
	 * neither retrying nor aborted.
	 */
	private ReplicaLoadEventStatus getReplicaLoadResultStatus(ReplicaLoadResult replicaLoadResult) {
		if (replicaLoadResult.wasSuccessful()) {
			return COMPLETED;
		} else if( replicaLoadResult.wasManuallyCancelled()) {
			return CANCELLED;
		} else if( replicaLoadResult.willRetry() ) {
			return FAILED_WILL_RETRY;
		} else if( replicaLoadResult.wasAborted() ) {
			return ABORTED;
		} else if( replicaLoadResult.wasSkipped()) {
			return FAILED_AND_SKIPPED;
		}

		return FAILED;
	}

	/**
	 * Read, update, write: the stored stats take this run's timestamp, and the row count becomes
	 * the number of rows synced.
	 */
	private void captureRecordTypeStats(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadResult replicaLoadResult) {
		SyncStats syncStats = syncStatsService.getSyncStats(recordType.getUuid());
		syncStats.setLastUpdatedMs(replicaLoadResult.getLastUpdatedMs());
		syncStats.setRowCount(replicaLoadResult.getRowsSynced());
		syncStatsService.updateSyncStats(syncStats);
	}

	private SupportsReadOnlyReplicatedRecordType getSyncedRecordType(
			String recordTypeUuid,
			Optional<SupportsReadOnlyReplicatedRecordType> recordTypeOpt) throws InsufficientPrivilegesException, ObjectNotFoundException {
		// A record type passed in wins. Otherwise the provider lookup may throw the declared
		// exceptions, which loadAllRecordRowsInner turns into a FAILED event.
		return recordTypeOpt.isPresent() ? recordTypeOpt.get() : syncedRecordTypeProvider.getSyncedRecordType(recordTypeUuid);
	}
	
	/**
	 * The exception is logged as non-sensitive under the full-sync error message, with the record
	 * type uuid.
	 */
	private void logException(RecordDataSyncException exception, String recordTypeUuid) {
		LOG.nonSensitive().error(exception, BulkLoadLoggingString.FULL_SYNC_ERROR, recordTypeUuid);
	}
}
