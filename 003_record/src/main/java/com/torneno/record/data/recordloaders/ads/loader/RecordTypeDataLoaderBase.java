/*
 * Runs one bulk sync of a record type's source data into a shadow table and then switches that
 * shadow to live, moving a sync lock row through the SETUP, LOADING, WRITE_UPDATED_PRIMARY_KEYS
 * and IDLE phases in that order. The public entry point validates the configuration, advances the
 * lock, starts a binge with the create-shadow transaction, and hands batch loading to a
 * subclass-supplied controller and operation support. It then writes updated primary keys and
 * commits the idle phase together with the shadow-to-live switch. Any failure or cancellation
 * resets the lock to IDLE and is reported as a result value instead of an exception.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.api.write.TxData;
import com.appian.data.client.binge.api.BingeClient;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.recordloaders.RecordReplicaBulkLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.SyncLockPhase;
import com.torneno.record.data.recordloaders.SyncLockRow;
import com.torneno.record.data.recordloaders.SyncedPrimaryKeysLoader;
import com.torneno.record.data.recordloaders.SyncedRecordTypeLifecycleHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncLockHelper;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.ads.SyncTransactionMetadata;
import com.torneno.record.data.recordloaders.ads.SyncTransactionMetadataImpl;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.data.sourceloaders.BulkLoadController;
import com.torneno.record.data.sourceloaders.BulkLoadControllerFactory;
import com.torneno.record.data.sourceloaders.BulkSyncResult;
import com.torneno.record.data.write.WriteServiceFactory;
import com.torneno.record.datasync.error.SyncManuallyCanceledException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.AllowedLoggingString;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.metrics.RecordReplicaLoadMetricsName;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.FieldAttribute;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schedule.ReadOnlyRecordSourceRefreshSchedule;
import com.torneno.record.sources.schema.SyncConfig;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The cursor type parameter only flows through to the bulk load controller, so subclasses pick the
 * concrete cursor they pass to it.
 */
public abstract class RecordTypeDataLoaderBase<C extends Cursor> {
  private static final LoggerProvider LOG = LoggerProvider.get(RecordTypeDataLoaderBase.class);
  /**
   * Consulted only to gate the incremental last-modified field when the shadow table is created.
   */
  private final FeatureToggleClient featureToggleClient;

  // Package-private dependencies, accessible for testing.
  final RecordReplicaLoadMetricsLogger metricsLogger;
  final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
  final CustomFieldEvaluatorFactory customFieldEvaluatorFactory;
  final BulkLoadControllerFactory bulkLoadControllerFactory;
  final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory;
  final SyncConfig syncConfig;
  final SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier;
  final SupportsReadOnlyReplicatedRecordType recordType;
  final ReplicaLoadContext replicaLoadContext;
  final ReplicaLoadEvent replicaLoadEvent;
  /**
   * When empty, the updated-primary-keys phase is still entered on the lock but does no key
   * processing.
   */
  final Optional<SyncedPrimaryKeysLoader> syncedPrimaryKeysLoader;
  final SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper;
  final AdsSyncLockHelper adsSyncLockHelper;
  final SyncNemesisProvider nemesisProvider;
  /**
   * Both clients come from the same supplier and are fetched once in the constructor, so every
   * sync done by this instance uses the same pair.
   */
  final DataClient dataClient;
  final BingeClient bingeClient;
  final ReplicaEventWriter replicaEventWriter;

  // Set by subclasses
  protected ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider;

  // Base variables
  protected final WriteServiceFactory adsWriteServiceFactory;
  /**
   * Starts as null and is passed unchanged to the bulk load controller unless a subclass assigns
   * it first.
   */
  protected C cursor;

  @SuppressWarnings("java:S107")
  public RecordTypeDataLoaderBase(
      RecordReplicaLoadMetricsLogger metricsLogger,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
      BulkLoadControllerFactory bulkLoadControllerFactory,
      RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
      SyncConfig syncConfig,
      SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
      SupportsReadOnlyReplicatedRecordType recordType,
      ReplicaLoadContext replicaLoadContext,
      ReplicaLoadEvent replicaLoadEvent,
      SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper,
      Optional<SyncedPrimaryKeysLoader> syncedPrimaryKeysLoader,
      AdsSyncLockHelper adsSyncLockHelper,
      SyncNemesisProvider nemesisProvider,
      DataClientSingletonSupplier dataClientSingletonSupplier,
      WriteServiceFactory adsWriteServiceFactory,
      ReplicaEventWriter replicaEventWriter,
      FeatureToggleClient featureToggleClient
  ) {
    this.metricsLogger = metricsLogger;
    this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    this.customFieldEvaluatorFactory = customFieldEvaluatorFactory;
    this.bulkLoadControllerFactory = bulkLoadControllerFactory;
    this.loadOperationSupportFactory = loadOperationSupportFactory;
    this.syncConfig = syncConfig;
    this.syncedRecordTypeValidationSupplier = syncedRecordTypeValidationSupplier;
    this.recordType = recordType;
    this.replicaLoadContext = replicaLoadContext;
    this.replicaLoadEvent = replicaLoadEvent;
    this.syncedRecordTypeLifecycleHelper = syncedRecordTypeLifecycleHelper;
    this.syncedPrimaryKeysLoader = syncedPrimaryKeysLoader;
    this.adsSyncLockHelper = adsSyncLockHelper;
    this.nemesisProvider = nemesisProvider;
    // The plain data client writes the final phase change, while the binge client carries the
    // loading batches.
    this.dataClient = dataClientSingletonSupplier.get();
    this.bingeClient = dataClientSingletonSupplier.getBingeClient();
    this.cursor = null;
    this.adsWriteServiceFactory = adsWriteServiceFactory;
    this.replicaEventWriter = replicaEventWriter;
    this.featureToggleClient = featureToggleClient;
  }

  /**
   * Each phase update returns a new lock row that must be fed into the next update, so the local
   * variable is reassigned at every step. No exception escapes: cancellation yields a cancelled
   * result, anything else an interrupted result, and both reset the lock first.
   */
  public ReplicaLoadResult performBulkSync() {
    try {
      // Runs before the lock is touched, yet if it throws, the catch blocks still reset the lock
      // to IDLE.
      validateSyncedRecordTypeConfigurationIsCurrent();
      // Setup Phase
      SyncLockRow currentSyncLockRow = adsSyncLockHelper.getCurrentRow(recordType.getUuid());
      currentSyncLockRow = updateBulkSyncNextPhase(currentSyncLockRow, SyncLockPhase.SETUP_PHASE);
      syncedRecordTypeLifecycleHelper.createPrimaryKeysRequiringSync(
          recordType.getUuid(),
          recordType.getRecordIdSourceField()
      );
      // The lock is advanced to LOADING only after the primary keys requiring sync have been
      // created for the record ID source field.
      currentSyncLockRow = updateBulkSyncNextPhase(currentSyncLockRow, SyncLockPhase.LOADING_PHASE);
      // Loading Phase - load the source data into the shadow table through a binge
      nemesisProvider.get().bulkSync_beforeFirstBatch();
      // The create-shadow transaction is not written here; it becomes the first transaction of the
      // binge that getSyncResult starts.
      TxData createShadowTxData = makeCreateSyncShadowTableTxData();
      ReplicaLoadResult replicaLoadResult = syncRecordDataWithExceptions(createShadowTxData);
      nemesisProvider.get().bulkSync_afterLoadingBatches();

      // Write all updated pks
      currentSyncLockRow = updateBulkSyncNextPhase(currentSyncLockRow, SyncLockPhase.WRITE_UPDATED_PRIMARY_KEYS_PHASE);
      nemesisProvider.get().bulkSync_beforeLoadingUpdatedPks();
      // Updated primary keys are written only when a primary keys loader is present; the
      // shadow-to-live switch and the return to IDLE happen either way.
      if (syncedPrimaryKeysLoader.isPresent()) {
        syncedPrimaryKeysLoader.get().processUpdatedPrimaryKeys(recordType, replicaLoadContext);
        // Clean up sync
        nemesisProvider.get().bulkSync_afterLoadingUpdatedPks();
      }
      // Reached whether or not the keys loader is present, so the shadow always becomes live after
      // a successful load.
      finalizeBulkSync(currentSyncLockRow);

      // Update the load event with the total rows synced
      replicaLoadResult.setTotalSyncedRows(replicaLoadResult.getRowsSynced());
      replicaLoadEvent.setTotalSyncedRows(replicaLoadResult.getTotalSyncedRows());
      replicaEventWriter.updateLoadEvent(replicaLoadEvent);
      return replicaLoadResult;
    } catch (SyncManuallyCanceledException e) {
      resetSyncLockToIdlePhaseWithRetry();
      return ReplicaLoadResultFactory.asCancelled(recordAdsExceptionTranslator.translateException(e));
    } catch (Exception e) {
      resetSyncLockToIdlePhaseWithRetry();
      return ReplicaLoadResultFactory.asInterrupted(recordAdsExceptionTranslator.translateException(e, recordType));
    }
  }

  /**
   * Builds the IDLE phase change and the shadow-to-live update, then writes both together. On
   * failure it logs the lock row it started from and rethrows, so performBulkSync turns the error
   * into an interrupted result.
   */
  protected void finalizeBulkSync(SyncLockRow currentSyncLockRow) {
    try {
      TxData bulkSyncPhaseChange = adsSyncLockHelper.makeDeleteAndInsertForBulkSyncNextPhase(currentSyncLockRow, SyncLockPhase.IDLE_PHASE);
      TxData switchShadowToLive = syncedRecordTypeLifecycleHelper.makeUpdateForSwitchShadowToLive(recordType);
      // Phase change and shadow-to-live switch are written in one transaction
      dataClient.write(TxData.add(bulkSyncPhaseChange, switchShadowToLive));
      LOG.nonSensitive().debug(LoggingString.FINALIZE_BULK_SYNC, currentSyncLockRow.recordTypeUuid());
    } catch (Exception e) {
      LOG.nonSensitive().error(LoggingString.FAILED_TO_UPDATE_SHADOW_TO_LIVE_TRANSITION, currentSyncLockRow.recordTypeUuid(),
          currentSyncLockRow.syncLockPhase(), currentSyncLockRow.phaseUuid());
      throw e;
    }
  }

  /**
   * Swallows its own failure after logging it, so a reset problem never replaces the cancelled or
   * interrupted result the caller is building.
   */
  protected void resetSyncLockToIdlePhaseWithRetry() {
    try {
      LOG.nonSensitive().warn(LoggingString.BULK_SYNC_CANCELED_OR_EXCEPTION_OCCURRED);
      adsSyncLockHelper.resetSyncLockWithRetry(
          syncConfig.getAdsSyncLockRetryMaxDurationMilliseconds(),
          recordType.getUuid(),
          SyncLockPhase.IDLE_PHASE
      );
    } catch (Exception e) {
      LOG.nonSensitive().error(e, LoggingString.FAILED_TO_RESET_SYNC_LOCK, recordType.getUuid());
    }
  }

  /**
   * Times the whole loading phase under one metric keyed by the record type UUID and returns the
   * timed call's result.
   */
  ReplicaLoadResult syncRecordDataWithExceptions(TxData createShadowTxData) {
    return metricsLogger.time(RecordReplicaLoadMetricsName.BATCH_LOADING_PHASE_DURATION, recordType.getUuid(), () -> getSyncResult(createShadowTxData));
  }

  @VisibleForTesting
  ReplicaLoadResult getSyncResult(TxData createShadowTxData) throws Exception {
    ReadOnlyRecordSource source = recordType.getSourceConfiguration();
    CustomFieldEvaluator customFieldEvaluator = customFieldEvaluatorFactory.buildEvaluator(recordType.getUuid(), source);

    // Start a binge with the create transaction; batches are loaded through it
    String bingeId = bingeClient.initBinge(createShadowTxData).getId();
    // Both the binge view and its id are kept so the operation support can add batch writes to the
    // same binge.
    SyncTransactionMetadataImpl syncTransactionMetadata = new SyncTransactionMetadataImpl(bingeClient.bingeFrom(bingeId), bingeId);
    BulkSyncResult bulkSyncResult;

    // The operation support is closed once the bulk load is done
    try (
        RecordReplicaBulkLoadOperationSupport replicaOperationSupport = getSyncOperationSupport(syncTransactionMetadata, customFieldEvaluator)
    ) {
      // The controller is built around the open operation support, so it must be used before the
      // try block closes it.
      BulkLoadController bulkLoadController = getBulkSyncController(replicaOperationSupport);
      bulkSyncResult = bulkLoadController.loadSourceDataToReplica(recordType, replicaLoadContext, replicaLoadEvent, replicaLoadTargetFieldsProvider, cursor);
    }
    // Metrics and the success result are produced only after the operation support has been
    // closed.
    return completeSuccessfulSync(bulkSyncResult, source);
  }

  /**
   * Logs loaded, fetched and sync-limit metrics from the bulk result and returns a success result
   * carrying the total source rows and the rows synced.
   */
  protected ReplicaLoadResult completeSuccessfulSync(BulkSyncResult bulkSyncResult, ReadOnlyRecordSource source) {
    int totalSourceRows = bulkSyncResult.getTotalSourceRows();
    int numRowsRead = bulkSyncResult.getNumSourceRowsRead();
    int numRowsSynced = bulkSyncResult.getNumRowsSynced();

    // Cells read are rows read times the source field count; for example 1,000 rows read with 12
    // read-only source fields gives 12,000 cells.
    int totalCellsReadFromSource = numRowsRead * source.getSourceFieldsReadOnly().size();

    // Instrument metrics
    metricsLogger.logLoaded(recordType.getUuid(), numRowsSynced, getFields().size(), replicaLoadContext.getReplicaLoadCause());
    metricsLogger.logFetched(recordType.getUuid(), numRowsRead, totalCellsReadFromSource, replicaLoadContext.getReplicaLoadCause());
    metricsLogger.logSyncLimitMetrics(recordType, replicaLoadContext, numRowsSynced, syncConfig, replicaLoadEvent.getUsedRollingSync());
    return ReplicaLoadResultFactory.asSuccess(totalSourceRows, numRowsSynced);
  }

  /**
   * Throws when the replica configuration no longer matches the record type, which stops
   * performBulkSync before any lock phase changes.
   */
  void validateSyncedRecordTypeConfigurationIsCurrent() throws InsufficientPrivilegesException {
    syncedRecordTypeValidationSupplier.getRecordReplicaConfigurationComparator(recordType).validateReplicaConfigurationIsCurrent(
        recordType,
        replicaLoadContext
    );
  }

  /**
   * The shadow table gets a last-modified column only when incremental refresh is active. If
   * several fields carry the attribute, the last one in list order wins, and if none does the
   * value stays null.
   */
  TxData makeCreateSyncShadowTableTxData() {
    List<ReadOnlyRecordSourceField> recordFields = getFields();
    String lastModifiedField = null;
    if (isIncrementalRefreshScheduleActivated()) {
      for (ReadOnlyRecordSourceField field : recordFields) {
        if (field.hasAttribute(FieldAttribute.INCREMENTAL_SYNC_LAST_MODIFIED_FIELD)) {
          // The field UUID is lowercased before it is handed to the shadow table builder.
          lastModifiedField = field.getUuid().toLowerCase();
        }
      }
    }
    return syncedRecordTypeLifecycleHelper.makeCreateShadowTxData(recordType.getUuid(), recordFields, lastModifiedField);
  }

  /**
   * True only when the feature toggle is on and the source has a non-null incremental refresh
   * schedule that is activated; otherwise false.
   */
  private boolean isIncrementalRefreshScheduleActivated() {
    if (!featureToggleClient.isFeatureEnabled("ae.scale-up-sync.incrementalSync.enabled")) {
      return false;
    }
    ReadOnlyRecordSourceRefreshSchedule incrementalSchedule = recordType.getSourceConfiguration().getIncrementalRefreshSchedule();
    return Objects.nonNull(incrementalSchedule) && incrementalSchedule.isActivated();
  }

  /**
   * Returns the lock row produced by the helper, which callers must use for the next phase. On
   * failure it logs the old row and the intended phase, then rethrows.
   */
  protected SyncLockRow updateBulkSyncNextPhase(SyncLockRow currentSyncLockRow, SyncLockPhase nextPhase) {
    try {
      currentSyncLockRow = adsSyncLockHelper.updateBulkSyncNextPhase(currentSyncLockRow, nextPhase);
      return currentSyncLockRow;
    } catch (Exception e) {
      LOG.nonSensitive().error(
          LoggingString.FAILED_TO_UPDATE_BULK_SYNC_NEXT_PHASE,
          currentSyncLockRow.recordTypeUuid(),
          currentSyncLockRow.syncLockPhase(),
          currentSyncLockRow.phaseUuid(),
          nextPhase
      );
      throw e;
    }
  }

  /**
   * Depends on a subclass having set replicaLoadTargetFieldsProvider before a sync runs; the
   * shadow table and loaded metrics both use this list.
   */
  protected List<ReadOnlyRecordSourceField> getFields() {
    return replicaLoadTargetFieldsProvider.getFields();
  }

  /**
   * Subclasses choose the controller that reads source data and writes batches through the given
   * operation support.
   */
  abstract BulkLoadController getBulkSyncController(RecordReplicaLoadOperationSupport opSupport);

  /**
   * Subclasses build the bulk operation support bound to the binge transaction metadata;
   * getSyncResult closes it when loading ends.
   */
  abstract RecordReplicaBulkLoadOperationSupport getSyncOperationSupport(
      SyncTransactionMetadata syncTransactionMetadata,
      CustomFieldEvaluator customFieldEvaluator
  );

  /**
   * Each message's %s placeholders are filled in order by the arguments passed at the matching log
   * call.
   */
  private enum LoggingString implements AllowedLoggingString {
    FINALIZE_BULK_SYNC("Finalize Bulk Sync: Sync lock has been reset for [record type=%s]."),
    BULK_SYNC_CANCELED_OR_EXCEPTION_OCCURRED("Bulk Sync was canceled or encountered an exception. Performing clean-up."),
    FAILED_TO_RESET_SYNC_LOCK("Failed to reset sync lock for record type UUID: %s"),
    FAILED_TO_UPDATE_SHADOW_TO_LIVE_TRANSITION("Failed to update next bulk sync phase and shadow to live transition with [record type=%s]: [phase=%s] [phase uuid=%s]"),
    FAILED_TO_UPDATE_BULK_SYNC_NEXT_PHASE("Failed to update next bulk sync phase with [record type=%s]: [phase=%s] [phase uuid=%s] [next phase=%s]");

    private final String logMessage;

    LoggingString(String logMessage) {
      this.logMessage = logMessage;
    }

    @Override
    public String getNonSensitiveLogMessage() {
      return logMessage;
    }
  }
}
