/*
 * Loads the data of a synced record type into the replica, extending RecordTypeDataLoaderBase with
 * a Cursor type argument and overriding two of its hooks. getBulkSyncController picks the write
 * service by load cause, and getSyncOperationSupport builds the bulk operation support from a
 * transaction's binge operation and id. performIncrementalSync validates the configuration, passes
 * source rows through the controller while an operation support is open, completes the sync, and
 * then stores the total synced row count on the result and the load event before saving the event.
 * Any exception along this path is returned as an interrupted result rather than thrown.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.appian.data.client.DataClientSingletonSupplier;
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
import com.torneno.record.data.recordloaders.SyncedPrimaryKeysLoader;
import com.torneno.record.data.recordloaders.SyncedRecordTypeLifecycleHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncLockHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.ads.SyncTransactionMetadata;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.data.sourceloaders.BulkLoadController;
import com.torneno.record.data.sourceloaders.BulkLoadControllerFactory;
import com.torneno.record.data.sourceloaders.BulkSyncResult;
import com.torneno.record.data.write.AdsWriteServiceSupplier;
import com.torneno.record.data.write.WriteServiceFactory;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schema.SyncConfig;

import java.util.Optional;

/**
 * This class contains all of the logic for loading data for a SAIL record type to a replica for
 * syncing. This loader retrieves ALL columns for the record type
 */
public class RecordTypeAllColumnsDataLoader extends RecordTypeDataLoaderBase<Cursor> implements RecordTypeDataLoader {

  /**
   * Queried only after an incremental load completes; its count goes onto both the returned result
   * and the saved load event.
   */
  private final SyncedRecordsRowCountQuery syncedRecordsRowCountQuery;

  /**
   * syncedPrimaryKeysLoader is wrapped with Optional.of, so passing null throws
   * NullPointerException at construction.
   */
  public RecordTypeAllColumnsDataLoader(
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
      SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper,
      ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory,
      AdsSyncLockHelper adsSyncLockHelper,
      SyncNemesisProvider nemesisProvider,
      DataClientSingletonSupplier dataClientSingletonSupplier,
      WriteServiceFactory adsWriteServiceFactory,
      ReplicaEventWriter replicaEventWriter,
      SyncedRecordsRowCountQuery syncedRecordsRowCountQuery,
      FeatureToggleClient featureToggleClient) {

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

    // Taken from getPersistedToAdsFieldProvider for this record type and assigned after super
    // returns, so code running inside the base constructor does not see this provider.
    this.replicaLoadTargetFieldsProvider =
        replicaLoadTargetFieldsProviderFactory.getPersistedToAdsFieldProvider(recordTypeDefinition);
    this.syncedRecordsRowCountQuery = syncedRecordsRowCountQuery;
  }

  /**
   * Incremental loads get a write service bound to the record type's live table ref; every other
   * load cause passes the operation support, cast to the bulk kind, to the write service factory
   * instead.
   */
  @Override
  BulkLoadController getBulkSyncController(RecordReplicaLoadOperationSupport replicaOperationSupport) {
    AdsWriteServiceSupplier adsWriteServiceSupplier;
    if (replicaLoadContext.getReplicaLoadCause().isIncremental()) {
      adsWriteServiceSupplier = adsWriteServiceFactory.get(
          replicaLoadEvent,
          replicaLoadContext,
          dataClient,
          AdsSyncTableRefs.getLiveTableRefForRecordType(recordType.getUuid()));
    } else {
      // Requires a RecordReplicaBulkLoadOperationSupport for non-incremental causes, such as the
      // one getSyncOperationSupport returns; any other implementation throws ClassCastException
      // here.
      adsWriteServiceSupplier =
          adsWriteServiceFactory.get(replicaLoadEvent, replicaLoadContext,
              (RecordReplicaBulkLoadOperationSupport) replicaOperationSupport, dataClient);
    }
    return bulkLoadControllerFactory.get(replicaOperationSupport, adsWriteServiceSupplier);
  }

  @Override
  RecordReplicaBulkLoadOperationSupport getSyncOperationSupport(
      SyncTransactionMetadata syncTransactionMetadata, CustomFieldEvaluator customFieldEvaluator) {
    // Combines the transaction's binge operation and binge id with this loader's record type and
    // the field provider set in the constructor.
    return loadOperationSupportFactory.get(
        customFieldEvaluator,
        syncTransactionMetadata.bingeOperation(),
        recordType,
        syncTransactionMetadata.bingeId(),
        replicaLoadTargetFieldsProvider);
  }

  @Override
  public ReplicaLoadResult performIncrementalSync() {
    try {
      // Runs before any source read, so a failed check stops the sync before data is loaded and is
      // reported through the catch below.
      validateSyncedRecordTypeConfigurationIsCurrent();

      // Clients can send nemesis signals to the host to trigger exceptions
      // during replica loads in order to test error handling behaviors.
      nemesisProvider.get().incrementalSync_beforeLoadToBranchBegins();

      // The source and its custom field evaluator are built once and reused for the whole load and
      // for completeSuccessfulSync.
      final ReadOnlyRecordSource source = recordType.getSourceConfiguration();
      final CustomFieldEvaluator customFieldEvaluator =
          customFieldEvaluatorFactory.buildEvaluator(recordType.getUuid(), source);

      BulkSyncResult bulkSyncResult;
      // Try-with-resources closes the operation support when loading returns or throws, so it is
      // always closed before completion work begins or the catch runs.
      try (RecordReplicaLoadOperationSupport replicaOperationSupport = loadOperationSupportFactory.get(
          customFieldEvaluator, recordType.getRecordIdSourceField().getUuid())) {
        BulkLoadController bulkLoadController = getBulkSyncController(replicaOperationSupport);

        bulkSyncResult = bulkLoadController.loadSourceDataToReplica(
            recordType, replicaLoadContext, replicaLoadEvent, replicaLoadTargetFieldsProvider, cursor);
      }

      // Reached only when the load returned normally and the operation support has been closed.
      nemesisProvider.get().incrementalSync_afterLoadingToBranch();
      ReplicaLoadResult replicaLoadResult = completeSuccessfulSync(bulkSyncResult, source);
      // Counted after completeSuccessfulSync, so it reflects the state that call leaves behind; if
      // this query or the event update throws, the method still returns an interrupted result even
      // though the load itself finished.
      int totalSyncedRows = syncedRecordsRowCountQuery.countSyncedRecordRows(recordType);
      replicaLoadResult.setTotalSyncedRows(totalSyncedRows);
      replicaLoadEvent.setTotalSyncedRows(totalSyncedRows);
      // Saves the event after both totals are set, so the stored event and the returned result
      // carry the same count.
      replicaEventWriter.updateLoadEvent(replicaLoadEvent);
      return replicaLoadResult;
    } catch (Exception e) {
      // Catches Exception but not Error; the translator maps the exception together with the
      // record type into the interrupted result, so callers never see an exception from this
      // method.
      return ReplicaLoadResultFactory.asInterrupted(recordAdsExceptionTranslator.translateException(e, recordType));
    }
  }
}
