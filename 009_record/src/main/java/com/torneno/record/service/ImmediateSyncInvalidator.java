/*
 * Cleans up after a failed immediate sync. The exception is translated into an interrupted load
 * result and counted in error metrics. Then, for each update, the record type's sync lock is reset
 * and its synced data is marked invalid. A failed load event, load errors, an alert email and a
 * failure metric follow, unless that record type's latest load event already failed. The record
 * types are sorted into two lists by whether an event was written, and both lists are logged. When
 * the context enables recovery sync, recovery triggers are scheduled last, and the exception is
 * returned to the caller.
 */
package com.torneno.record.service;

import com.appian.data.client.AdsMergeConflictException;
import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.Reservation;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.SyncLockHelper;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replica.RecordSyncAlertEmailer;
import com.torneno.record.replicainteraction.ReplicaInteractionPrometheusMetrics;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriter;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventReadService;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

/**
 * Package-private; every collaborator arrives through the constructor and all fields are final, so
 * the class itself holds no per-call state.
 */
final class ImmediateSyncInvalidator {

  private static final LoggerProvider LOG = LoggerProvider.get(ImmediateSyncInvalidator.class);

  private final Clock clock;
  private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
  private final RecordSyncAlertEmailer recordSyncAlertEmailer;
  private final ReplicaInteractionPrometheusMetrics replicaInteractionPrometheusMetrics;
  private final SyncLockHelper syncLockHelper;
  private final SyncedDataValidityHelper syncedDataValidityHelper;
  private final ReplicaLoadEventReadService replicaLoadEventService;
  private final ReplicaEventWriter replicaEventWriter;
  private final ReplicaLoadErrorWriter replicaLoadErrorWriter;
  private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
  private final SyncConfig syncConfig;
  private final ScheduleManager scheduleManager;

  ImmediateSyncInvalidator(
      Clock clock,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      RecordSyncAlertEmailer recordSyncAlertEmailer,
      ReplicaInteractionPrometheusMetrics replicaInteractionPrometheusMetrics,
      SyncLockHelper syncLockHelper,
      SyncedDataValidityHelper syncedDataValidityHelper,
      ReplicaLoadEventReadService replicaLoadEventService,
      ReplicaEventWriter replicaEventWriter,
      ReplicaLoadErrorWriter replicaLoadErrorWriter,
      RecordReplicaLoadMetricsLogger metricsLogger,
      SyncConfig syncConfig,
      ScheduleManager scheduleManager) {
    this.clock = clock;
    this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    this.recordSyncAlertEmailer = recordSyncAlertEmailer;
    this.replicaInteractionPrometheusMetrics = replicaInteractionPrometheusMetrics;
    this.syncLockHelper = syncLockHelper;
    this.syncedDataValidityHelper = syncedDataValidityHelper;
    this.replicaLoadEventService = replicaLoadEventService;
    this.replicaEventWriter = replicaEventWriter;
    this.replicaLoadErrorWriter = replicaLoadErrorWriter;
    this.recordReplicaLoadMetricsLogger = metricsLogger;
    this.syncConfig = syncConfig;
    this.scheduleManager = scheduleManager;
  }

  /**
   * Overload that passes a null reservation; the value is forwarded as is to the sync lock reset
   * and to the invalidation.
   */
  RecordDataSyncException invalidateRecordTypesAndPersistErrors(
      List<RecordDataLoadUpdate> updates,
      Exception syncException,
      ReplicaLoadContext context,
      Long startTime,
      RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder) {
    return invalidateRecordTypesAndPersistErrors(
        updates,
        syncException,
        context,
        startTime,
        resultBuilder,
        null);
  }

  /**
   * Invalidates the record types of the given updates and writes a failed load event for each
   * record type whose latest load event has not already failed.
   *
   * @param updates the updates to invalidate
   * @param syncException the exception that caused the sync failure
   * @param context the context of the sync
   * @param startTime the start of the sync (Unix time millis)
   * @param resultBuilder the result builder
   * @param reservation an ADS reservation to use in the invalidation
   * @return the record data sync exception that caused the load interruption
   */
  RecordDataSyncException invalidateRecordTypesAndPersistErrors(
      List<RecordDataLoadUpdate> updates,
      Exception syncException,
      ReplicaLoadContext context,
      Long startTime,
      RecordUpdateServiceResult.RecordUpdateServiceResultBuilder resultBuilder,
      Reservation reservation) {

    // The end time is read before any logging or writing, so the failure metric's duration
    // (endTime - startTime) stops at the point of failure rather than after this cleanup.
    Long endTime = clock.millis();
    RecordDataSyncException translatedException =
        recordAdsExceptionTranslator.translateException(syncException);
    ReplicaLoadResult replicaLoadResult = ReplicaLoadResultFactory.asInterrupted(
        translatedException);
    // From here on, the exception read back from the interrupted result is the one that is logged,
    // attached to the updates, written to load errors and returned.
    RecordDataSyncException recordDataSyncException = replicaLoadResult.getException();
    LOG.nonSensitive().error(recordDataSyncException, ImmediateSyncLoggingString.IMMEDIATE_SYNC_FAILED);
    // The cause may be null, so each case gets its own log line; the non-null case includes the
    // cause's stack trace.
    Throwable causingException = recordDataSyncException.getCause();

    if (causingException == null) {
      LOG.nonSensitive().error(ImmediateSyncLoggingString.IMMEDIATE_SYNC_FAILURE_NO_CAUSING_EXCEPTION);
    } else {
      LOG.nonSensitive().error(
          causingException,
          ImmediateSyncLoggingString.IMMEDIATE_SYNC_FAILURE_CAUSING_EXCEPTION);
    }

    // ADS merge conflicts and user-input errors are kept out of the uncategorized counter even
    // when their error code is the generic one. The total error counter below is raised for every
    // failure.
    boolean isAdsMergeConflictOrUserInputException =
        causingException instanceof AdsMergeConflictException
            || causingException instanceof AdsUserInputException;
    ReplicaSourceWriteOrigin sourceWriteOrigin = context.getSourceWriteOrigin();
    if (ErrorCode.RECORD_DATA_SYNC_GENERIC_ERROR.equals(recordDataSyncException.getErrorCode())
        && !isAdsMergeConflictOrUserInputException) {
      replicaInteractionPrometheusMetrics
          .incrementUncategorizedErrorsLoadingUpdatesToReplicaCount(sourceWriteOrigin);
    }
    replicaInteractionPrometheusMetrics
        .incrementErrorsLoadingUpdatesToReplicaCount(sourceWriteOrigin);

    // Both lists are sized to the update count because each loop iteration adds its UUID to
    // exactly one of them.
    List<String> recordTypesWithLoadEventWritten = new ArrayList<>(updates.size());
    List<String> recordTypesWithoutLoadEventWritten = new ArrayList<>(updates.size());
    // Every update is recorded as an error on the result builder up front, whether or not a load
    // event is later written for it.
    resultBuilder.errorUpdates(recordDataSyncException, updates);

    invalidateRecordTypes(
        updates,
        context,
        replicaLoadResult,
        startTime,
        endTime,
        recordDataSyncException,
        recordTypesWithLoadEventWritten,
        recordTypesWithoutLoadEventWritten,
        reservation);

    if (!recordTypesWithLoadEventWritten.isEmpty()) {
      LOG.nonSensitive().info(
          ImmediateSyncLoggingString.WROTE_FAILED_SYNC_EVENT,
          recordTypesWithLoadEventWritten);
    }

    if (!recordTypesWithoutLoadEventWritten.isEmpty()) {
      LOG.nonSensitive().info(
          ImmediateSyncLoggingString.DID_NOT_WRITE_FAILED_SYNC_EVENT,
          recordTypesWithoutLoadEventWritten);
    }

    return recordDataSyncException;
  }

  private void invalidateRecordTypes(
      List<RecordDataLoadUpdate> updates,
      ReplicaLoadContext context,
      ReplicaLoadResult replicaLoadResult,
      Long startTime,
      Long endTime,
      RecordDataSyncException recordDataSyncException,
      List<String> recordTypesWithLoadEventWritten,
      List<String> recordTypesWithoutLoadEventWritten,
      Reservation reservation) {
    boolean isRecoverySyncEnabled = context.isRecoverySyncFeatureEnabled();
    // This list is built from all updates before the loop, so recovery scheduling also covers
    // record types whose failed event was skipped.
    List<SupportsReadOnlyReplicatedRecordType> recordTypesToInvalidate = updates.stream()
        .map(RecordDataLoadUpdate::getRecordTypeDef)
        .toList();

    // For each update, reset the sync lock, invalidate the data and, unless the latest load
    // event already failed, write a failed load event.
    for (RecordDataLoadUpdate update : updates) {
      SupportsReadOnlyReplicatedRecordType recordType = update.getRecordTypeDef();
      String recordTypeUuid = recordType.getUuid();
      // Both flags must hold. If the context's recovery feature is off, this is false even for a
      // record type that uses recovery sync.
      boolean usesRecoverySync = isRecoverySyncEnabled && recordType.getUsesRecoverySync();
      // Invalidation runs before the event check, so a record type whose latest event already
      // failed is still invalidated; it only skips the event, errors, email and metric.
      invalidateRecordType(recordTypeUuid, reservation);

      // Skipping here keeps repeated failures from piling up failed events and alert emails for
      // the same record type.
      if (didLatestLoadEventFail(recordTypeUuid)) {
        recordTypesWithoutLoadEventWritten.add(recordTypeUuid);
        continue;
      }

      // The id of the new event ties the load errors written next to this event.
      Long loadEventId = replicaEventWriter.createFailedLoadEvent(
          recordTypeUuid,
          context,
          replicaLoadResult,
          startTime,
          endTime,
          usesRecoverySync);
      replicaLoadErrorWriter.createLoadErrors(
          loadEventId,
          recordTypeUuid,
          recordDataSyncException,
          context,
          update.getChangedIds());
      recordTypesWithLoadEventWritten.add(recordTypeUuid);
      // A failure to send the email is logged and swallowed so the failure metric and the
      // remaining record types are still processed.
      try {
        recordSyncAlertEmailer.sendImmediateSyncFailureEmail(
            recordType,
            usesRecoverySync);
      } catch (Exception e) {
        LOG.nonSensitive().warn(ImmediateSyncLoggingString.FAILED_TO_SEND_EMAIL_ALERT,
            recordTypeUuid);
      }
      // The duration is in milliseconds; for example, start 1000 and end 4500 give 3500.
      logUpdateProductMetricsFailure(
          update,
          context,
          endTime - startTime,
          recordDataSyncException);
    }

    // Scheduling happens once, after every record type has been invalidated.
    if (isRecoverySyncEnabled) {
      scheduleRecoverySyncs(recordTypesToInvalidate);
    }
  }

  /**
   * A failed lock reset, even after retries bounded by the configured maximum duration, is only
   * logged, and invalidation still runs. An exception thrown by invalidate itself propagates to
   * the caller.
   */
  private void invalidateRecordType(String recordTypeUuid, Reservation reservation) {
    LOG.nonSensitive().error(
        ImmediateSyncLoggingString.INVALIDATING_RECORD_TYPE,
        recordTypeUuid);
    try {
      syncLockHelper.resetSyncLockWithRetry(
          syncConfig.getAdsSyncLockRetryMaxDurationMilliseconds(),
          recordTypeUuid,
          reservation);
    } catch (Exception e) {
      LOG.nonSensitive().error(
          e,
          ImmediateSyncLoggingString.FAILED_TO_RESET_SYNC_LOCK, recordTypeUuid);
    }

    syncedDataValidityHelper.invalidate(
        recordTypeUuid,
        reservation);
  }

  /**
   * Queries events for this single UUID and treats the first returned entry as the latest. FAILED
   * or FAILED_AND_RECOVERING counts as failed; an empty list or a null first entry counts as not
   * failed.
   */
  private boolean didLatestLoadEventFail(String recordTypeUuid) {
    List<ReplicaLoadEvent> replicaLoadEvents =
        replicaLoadEventService.getReplicaLoadEventsForRecordTypeUuids(
            List.of(recordTypeUuid));

    if (!replicaLoadEvents.isEmpty() && replicaLoadEvents.get(0) != null) {
      ReplicaLoadEventStatus latestLoadEventStatus =
          replicaLoadEvents.get(0).getStatus();
      return ReplicaLoadEventStatus.FAILED.equals(latestLoadEventStatus)
          || ReplicaLoadEventStatus.FAILED_AND_RECOVERING.equals(latestLoadEventStatus);
    }

    return !replicaLoadEvents.isEmpty() && replicaLoadEvents.get(0) != null
        && ReplicaLoadEventStatus.FAILED.equals(replicaLoadEvents.get(0).getStatus());
  }

  private void logUpdateProductMetricsFailure(
      RecordDataLoadUpdate update, ReplicaLoadContext context, long duration,
      RecordDataSyncException exception) {
    ReadOnlyRecordSource readOnlyRecordSource = update.getRecordTypeDef().getSourceConfiguration();
    // The source type and subtype come from the record type's source configuration, and the record
    // count is the number of changed ids in the update.
    recordReplicaLoadMetricsLogger.logRecordUpdateFailure(
        readOnlyRecordSource.getSourceType(), readOnlyRecordSource.getSourceSubType(),
        context, exception, update.getChangedIds().size(), duration);
  }

  private void scheduleRecoverySyncs(
      List<SupportsReadOnlyReplicatedRecordType> invalidatedRecordTypes) {
    // Only record types flagged to use recovery sync get a trigger. A ScheduleManagerException for
    // one is logged and the others are still scheduled.
    invalidatedRecordTypes.stream()
        .filter(SupportsReadOnlyReplicatedRecordType::getUsesRecoverySync)
        .forEach(recordType -> {
          try {
            scheduleManager.scheduleRecoveryTrigger(recordType);
          } catch (ScheduleManagerException e) {
            LOG.nonSensitive().error(
                e,
                ImmediateSyncLoggingString.FAILED_TO_SCHEDULE_RECOVERY_SYNC,
                recordType.getUuid());
          }
        });
  }
}
