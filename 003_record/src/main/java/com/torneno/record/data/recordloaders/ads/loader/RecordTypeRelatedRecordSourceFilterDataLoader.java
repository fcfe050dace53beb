/*
 * Loads a synced record type's data in bulk, restricted to the primary keys supplied by a
 * bulk-load id provider. performBulkSync steps the sync lock row through setup, loading and
 * updated-primary-key phases in that order. It fetches the keys into idsToLoad before the base
 * class sync runs, then hands them to the bulk load controller when getBulkSyncController is
 * called. Once the base class completes a successful sync, it also logs a metric tagged with this
 * loader's filter type. On failure the lock is reset to idle and the error is turned into a
 * cancelled or interrupted result.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.api.write.TxData;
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
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.data.sourceloaders.BulkLoadController;
import com.torneno.record.data.sourceloaders.BulkLoadControllerFactory;
import com.torneno.record.data.sourceloaders.BulkSyncResult;
import com.torneno.record.data.write.AdsWriteServiceSupplier;
import com.torneno.record.data.write.WriteServiceFactory;
import com.torneno.record.datasync.error.SyncManuallyCanceledException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schema.SyncConfig;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;
import java.util.Set;

/**
 * Built by the factory only for filter types other than NONE.
 */
public class RecordTypeRelatedRecordSourceFilterDataLoader extends RecordTypeDataLoaderBase<Cursor> implements RecordTypeDataLoader {


  /**
   * Each constant carries a product metrics key, which completeSuccessfulSync logs after a
   * successful bulk sync.
   */
  public enum RelatedRecordSyncFilterType{
    NONE(""),
    INHERIT_WITH_NO_RELATED_FIELDS("RelationshipBasedSyncFilterInherit"),
    INHERIT_WITH_RELATED_FIELDS("RelationshipBasedSyncFilterwithField");

    RelatedRecordSyncFilterType(String productMetricsKey) {
      this.productMetricsKey = productMetricsKey;
    }
    private String productMetricsKey;

    public String getProductMetricsKey() {
      return productMetricsKey;
    }
  }

  private final BulkLoadIdProviderFactory bulkLoadIdProviderFactory;
  /**
   * Not final and null until performBulkSync fills it; it must be set before the bulk load
   * controller is created, because that controller receives it directly.
   */
  private Set<Object> idsToLoad;
  private final RelatedRecordSyncFilterType relatedRecordSyncFilterType;

  public RecordTypeRelatedRecordSourceFilterDataLoader(
      RecordReplicaLoadMetricsLogger metricsLogger,
      SyncedPrimaryKeysLoader syncedPrimaryKeysLoader,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
      BulkLoadControllerFactory bulkLoadControllerFactory,
      RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
      SyncConfig syncConfig,
      SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ReplicaLoadContext replicaLoadContext,
      ReplicaLoadEvent replicaLoadEvent,
      BulkLoadIdProviderFactory bulkLoadIdProviderFactory,
      SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper,
      ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory,
      AdsSyncLockHelper adsSyncLockHelper,
      SyncNemesisProvider nemesisProvider,
      DataClientSingletonSupplier dataClientSingletonSupplier,
      RelatedRecordSyncFilterType relatedRecordSyncFilterType,
      WriteServiceFactory adsWriteServiceFactory,
      ReplicaEventWriter replicaEventWriter,
      FeatureToggleClient featureToggleClient) {
    // The synced primary keys loader is always wrapped with Optional.of, so the present-check in
    // performBulkSync sees a value whenever the argument was non-null.
    super(
        metricsLogger,
        recordAdsExceptionTranslator,
        customFieldEvaluatorFactory,
        bulkLoadControllerFactory,
        loadOperationSupportFactory,
        syncConfig,
        syncedRecordTypeValidationSupplier,
        recordTypeDefinition,
        replicaLoadContext,
        replicaLoadEvent,
        syncedRecordTypeLifecycleHelper,
        Optional.of(syncedPrimaryKeysLoader),
        adsSyncLockHelper,
        nemesisProvider,
        dataClientSingletonSupplier,
        adsWriteServiceFactory,
        replicaEventWriter,
        featureToggleClient);

    this.bulkLoadIdProviderFactory = bulkLoadIdProviderFactory;
    // Replaces the inherited target fields provider with the persisted-to-ADS provider for this
    // record type; getSyncOperationSupport passes it on to every operation support it creates.
    this.replicaLoadTargetFieldsProvider = replicaLoadTargetFieldsProviderFactory.getPersistedToAdsFieldProvider(recordTypeDefinition);
    this.relatedRecordSyncFilterType = relatedRecordSyncFilterType;
  }

  /**
   * The steps run in a fixed order. The config is validated, then the lock goes to setup and
   * primary keys requiring sync are created, then the lock goes to loading and the shadow-table
   * transaction and the keys to load are prepared. After the records are synced, the lock goes to
   * the write-updated-primary-keys phase and updated keys are processed and finalized. Nemesis
   * hooks mark the points between steps. Any exception after the id provider is built resets the
   * lock to idle and becomes a result instead of being thrown.
   */
  @Override
  public ReplicaLoadResult performBulkSync() {
    // Created outside the try block, so a failure here propagates without resetting the sync lock.
    ProvidesIdsForBulkLoad recordTypeSelectColumnsLoader = bulkLoadIdProviderFactory.get(
        recordType,
        replicaLoadContext,
        replicaLoadEvent);
    try {
      // Runs before any lock phase change, so a stale configuration fails before the lock row is
      // advanced.
      validateSyncedRecordTypeConfigurationIsCurrent();

      SyncLockRow currentSyncLockRow = adsSyncLockHelper.getCurrentRow(recordType.getUuid());

      // Each phase update returns the new lock row, and that row is reassigned so the next
      // transition starts from it.
      currentSyncLockRow = updateBulkSyncNextPhase(currentSyncLockRow, SyncLockPhase.SETUP_PHASE);
      syncedRecordTypeLifecycleHelper.createPrimaryKeysRequiringSync(recordType.getUuid(), recordType.getRecordIdSourceField());
      currentSyncLockRow = updateBulkSyncNextPhase(currentSyncLockRow, SyncLockPhase.LOADING_PHASE);

      nemesisProvider.get().bulkSync_beforeFirstBatch();
      TxData createShadowTxData = makeCreateSyncShadowTableTxData();

      // Fetched after the shadow-table transaction data is built and before syncing, so
      // getBulkSyncController sees the key set.
      idsToLoad = recordTypeSelectColumnsLoader.getPksToJoinBy();
      nemesisProvider.get().bulkSync_rrsf_afterFetchingPksToBulkLoad();
      // Calls the base class implementation directly, bypassing this class's wrapping override.
      ReplicaLoadResult replicaLoadResult = super.syncRecordDataWithExceptions(createShadowTxData);
      nemesisProvider.get().bulkSync_afterLoadingBatches();

      currentSyncLockRow = updateBulkSyncNextPhase(currentSyncLockRow, SyncLockPhase.WRITE_UPDATED_PRIMARY_KEYS_PHASE);
      nemesisProvider.get().bulkSync_beforeLoadingUpdatedPks();
      // Finalizing the bulk sync happens only inside this branch, after updated primary keys are
      // processed.
      if (syncedPrimaryKeysLoader.isPresent()) {
        syncedPrimaryKeysLoader.get().processUpdatedPrimaryKeys(recordType, replicaLoadContext);
        nemesisProvider.get().bulkSync_afterLoadingUpdatedPks();
        finalizeBulkSync(currentSyncLockRow);
      }
      // The total synced row count is taken straight from the rows synced in this run; it is then
      // copied onto the load event and persisted.
      replicaLoadResult.setTotalSyncedRows(replicaLoadResult.getRowsSynced());
      replicaLoadEvent.setTotalSyncedRows(replicaLoadResult.getTotalSyncedRows());
      replicaEventWriter.updateLoadEvent(replicaLoadEvent);
      return replicaLoadResult;
    } catch (SyncManuallyCanceledException e) {
      resetSyncLockToIdlePhaseWithRetry();
      return ReplicaLoadResultFactory.asCancelled(recordAdsExceptionTranslator.translateException(e));
    } catch (Exception e) {
      // Any other exception resets the lock the same way but yields an interrupted result,
      // translated with the record type for context.
      resetSyncLockToIdlePhaseWithRetry();
      return ReplicaLoadResultFactory.asInterrupted(recordAdsExceptionTranslator.translateException(e, recordType));
    }
  }

  /**
   * Calls getSyncResult and rethrows any exception, checked or not, wrapped in a RuntimeException.
   */
  @Override
  ReplicaLoadResult syncRecordDataWithExceptions(TxData createTxData) {
    try {
      return getSyncResult(createTxData);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public ReplicaLoadResult performIncrementalSync() {
    throw new UnsupportedOperationException("Not implemented yet for related record flow");
  }

  /**
   * The operation support must be a RecordReplicaBulkLoadOperationSupport, or the cast fails with
   * ClassCastException. The controller receives idsToLoad as it stands when this method runs.
   */
  @Override
  BulkLoadController getBulkSyncController(RecordReplicaLoadOperationSupport replicaOperationSupport) {

    AdsWriteServiceSupplier adsWriteServiceSupplier = adsWriteServiceFactory.get(
        replicaLoadEvent,
        replicaLoadContext,
        (RecordReplicaBulkLoadOperationSupport) replicaOperationSupport,
        dataClient);

    return bulkLoadControllerFactory.get(
        replicaOperationSupport,
        idsToLoad,
        adsWriteServiceSupplier);
  }

  /**
   * Builds the bulk operation support from the transaction's bingeOperation and bingeId, along
   * with the record type and the persisted-to-ADS field provider set in the constructor.
   */
  @Override
  RecordReplicaBulkLoadOperationSupport getSyncOperationSupport(
      SyncTransactionMetadata syncTransactionMetadata,
      CustomFieldEvaluator customFieldEvaluator) {
    return loadOperationSupportFactory.get(
        customFieldEvaluator,
        syncTransactionMetadata.bingeOperation(),
        recordType,
        syncTransactionMetadata.bingeId(),
        replicaLoadTargetFieldsProvider);
  }

  @Override
  protected ReplicaLoadResult completeSuccessfulSync(BulkSyncResult bulkSyncResult, ReadOnlyRecordSource source) {
    ReplicaLoadResult replicaLoadResult = super.completeSuccessfulSync(bulkSyncResult, source);

    // Runs only after the base completion returns normally, so a failure there leaves this metric
    // unlogged.
    metricsLogger.logRelatedRecordSyncFilterMetrics(
        recordType,
        replicaLoadContext,
        relatedRecordSyncFilterType.getProductMetricsKey());

    return replicaLoadResult;
  }

  /**
   * Should not be used other than in tests.
   */
  @VisibleForTesting
  public RelatedRecordSyncFilterType getRelatedRecordSyncFilterType(){
    return relatedRecordSyncFilterType;
  }
}
