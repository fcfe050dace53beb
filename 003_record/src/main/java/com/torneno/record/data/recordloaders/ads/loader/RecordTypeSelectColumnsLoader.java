/*
 * Loads a related record type's primary key and join fields into an intermediate sync filter table
 * in batches. It then reads back the primary keys that pass the related record sync filters and
 * returns them as one set. getPksToJoinBy drives the loop: each pass calls
 * loadRecordDataToReplica, checks the result, and queries the table for keys.
 * loadRecordDataToReplica validates the configuration, builds the transaction data that creates
 * the intermediate table, and runs the inherited sync, whose completion hook stores the cursor.
 * Keys build up in instance state across passes, are checked against a configured limit after each
 * pass, and the table is dropped however the loop ends.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.query.IntermediateTableQueryBuilder;
import com.torneno.record.data.query.PrimaryKeyValueQueryService;
import com.torneno.record.data.recordloaders.RecordReplicaBulkLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.SyncLockPhase;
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
import com.torneno.record.datasync.error.ExceedsRelatedRecordSyncFilterRecordLimitException;
import com.torneno.record.datasync.error.SyncManuallyCanceledException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.service.RelatedRecordSyncFilterService;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schema.SyncConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Used to load a dataset of related record type pks (for sync filter) to a replica.
 */
public class RecordTypeSelectColumnsLoader extends RecordTypeDataLoaderBase<Cursor> implements ProvidesIdsForBulkLoad {
    /**
     * Runs the key query built by intermediateTableQueryBuilder and formats its rows into key
     * values.
     */
    private final PrimaryKeyValueQueryService primaryKeyValueQueryService;
    private final IntermediateTableQueryBuilder intermediateTableQueryBuilder;
    /**
     * Collects distinct primary keys across all batches, so the limit check counts each key once.
     * Nothing here clears it, so a second getPksToJoinBy call on the same instance starts with the
     * keys from the first.
     */
    private final Set<Object> primaryKeyValues;
    /**
     * Validates the related record type's sync status before any batch is loaded.
     */
    private final RelatedRecordSyncFilterService relatedRecordSyncFilterService;

    private static final LoggerProvider LOG = LoggerProvider.get(RecordTypeSelectColumnsLoader.class);

    public RecordTypeSelectColumnsLoader(RecordReplicaLoadMetricsLogger metricsLogger,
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
                                   IntermediateTableQueryBuilder intermediateTableQueryBuilder,
                                   PrimaryKeyValueQueryService primaryKeyValueQueryService,
                                   AdsSyncLockHelper adsSyncLockHelper,
                                   SyncNemesisProvider nemesisProvider,
                                   DataClientSingletonSupplier dataClientSingletonSupplier,
                                   RelatedRecordSyncFilterService relatedRecordSyncFilterService,
                                   WriteServiceFactory adsWriteServiceFactory,
                                   ReplicaEventWriter replicaEventWriter,
                                   FeatureToggleClient featureToggleClient) {
        super(metricsLogger,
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
                Optional.empty(), /*no fieldConfigs for select columns load*/
                adsSyncLockHelper,
                nemesisProvider,
                dataClientSingletonSupplier,
                adsWriteServiceFactory,
                replicaEventWriter,
                featureToggleClient);
        this.relatedRecordSyncFilterService = relatedRecordSyncFilterService;
        // Filled only by getPksToJoinBy, which returns this same set rather than a copy.
        this.primaryKeyValues = new HashSet<>();
        // Assigned after super so that getSyncOperationSupport passes this provider to the
        // operation support it builds.
        this.replicaLoadTargetFieldsProvider =
                replicaLoadTargetFieldsProviderFactory.getIdAndJoinFieldProvider(recordTypeDefinition);
        this.intermediateTableQueryBuilder = intermediateTableQueryBuilder;
        this.primaryKeyValueQueryService = primaryKeyValueQueryService;
    }

    @Override
    public Set<Object> getPksToJoinBy() {
        LOG.nonSensitive().info(RecordLoaderLoggingString.BEGIN_LOADING_INTERMEDIATE_TABLE, recordType.getUuid());
        // Runs before the try block, so if it throws, nothing has been loaded and
        // deleteTemporaryTable is not called.
        relatedRecordSyncFilterService.validateRelatedRecordTypeSyncStatus(
                recordType.getSourceConfiguration());
        long totalRowsWritten = 0;
        boolean isMoreSourceDataAvailable;
        try {
            do {
                ReplicaLoadResult replicaLoadResult = loadRecordDataToReplica();
                // loadRecordDataToReplica turns every Exception into a result, so rethrowing here
                // makes a cancelled or interrupted batch fail the whole call, after the finally
                // block drops the table.
                if(replicaLoadResult.getException() != null) {
                    throw replicaLoadResult.getException();
                }
                int numberRowsWritten = replicaLoadResult.getRowsSynced();
                totalRowsWritten += numberRowsWritten;
                // Example: 250 source rows loaded in batches of 100, 100 and 50 give totals of
                // 100, 200 and 250; after the third, 250 < 250 is false and the loop stops. A
                // batch that writes 0 rows also stops the loop, even if the total is not reached,
                // so an empty batch cannot repeat forever.
                isMoreSourceDataAvailable = totalRowsWritten < replicaLoadResult.getTotalSourceRows() && numberRowsWritten > 0;
                // The query is rebuilt each pass and reads the whole intermediate table, so the
                // set absorbs any key that comes back more than once.
                Query query = intermediateTableQueryBuilder.getQuery(recordType);
                List<Object> primaryKeyValuesForBatch = primaryKeyValueQueryService.getPrimaryKeyValues(query,
                        intermediateTableQueryBuilder.getQueryResultsFormatter(recordType));
                primaryKeyValues.addAll(primaryKeyValuesForBatch);
                int maxNumberOfRecordsForRelatedRecordSyncFilter = syncConfig.getMaxNumberOfRecordsForRelatedRecordSyncFilter();
                // Checked after each batch is merged, and the test is strict, so a set holding
                // exactly the limit is allowed.
                if(primaryKeyValues.size() > maxNumberOfRecordsForRelatedRecordSyncFilter) {
                    // The message uses integer division: a limit of 2,500,000 reads "2 million",
                    // and any limit below 1,000,000 reads "0 million".
                    throw new ExceedsRelatedRecordSyncFilterRecordLimitException(String.format("%s million", maxNumberOfRecordsForRelatedRecordSyncFilter / 1000000));
                }
            } while(isMoreSourceDataAvailable);

            return primaryKeyValues;
        } finally {
            // Runs on a normal return, a rethrown batch failure, or the limit exception, so the
            // intermediate table never outlives this call.
            deleteTemporaryTable();
        }
    }

    /**
     * Never throws an Exception: a manual cancel and any other Exception both come back as a
     * result, and the caller reads getException. Each call rebuilds the create-table transaction
     * data before the inherited sync runs.
     */
    public ReplicaLoadResult loadRecordDataToReplica() {
        try {
            validateSyncedRecordTypeConfigurationIsCurrent();
            TxData createIntermediateTxData = syncedRecordTypeLifecycleHelper
                    .createIntermediateSyncFilterTable(recordType.getUuid(), getFields());
            return syncRecordDataWithExceptions(createIntermediateTxData);
        } catch (SyncManuallyCanceledException e) {
            // Puts the sync lock back to the idle phase before reporting the cancel, retrying for
            // up to the configured maximum duration.
            adsSyncLockHelper.resetSyncLockWithRetry(
                    syncConfig.getAdsSyncLockRetryMaxDurationMilliseconds(),
                    recordType.getUuid(),
                    SyncLockPhase.IDLE_PHASE
            );
            return ReplicaLoadResultFactory.asCancelled(e);
        } catch (Exception e) {
            // The exception is first translated for this record type, so the caller rethrows the
            // translated form.
            return ReplicaLoadResultFactory.asInterrupted(recordAdsExceptionTranslator.translateException(e, recordType));
        }
    }

    private void deleteTemporaryTable() {
        LOG.nonSensitive().info(RecordLoaderLoggingString.DROP_INTERMEDIATE_TABLE, recordType.getUuid());
        // The table is found by the record type's uuid, the same key used to create it.
        syncedRecordTypeLifecycleHelper.dropIntermediateSyncFilterTable(recordType.getUuid());
    }

    @Override
    BulkLoadController getBulkSyncController(RecordReplicaLoadOperationSupport replicaOperationSupport) {
        AdsWriteServiceSupplier adsWriteServiceSupplier =
                adsWriteServiceFactory.get(replicaLoadEvent, replicaLoadContext,
                        (RecordReplicaBulkLoadOperationSupport) replicaOperationSupport, dataClient);
        return bulkLoadControllerFactory.get(replicaOperationSupport, adsWriteServiceSupplier);
    }

    @Override
    RecordReplicaBulkLoadOperationSupport getSyncOperationSupport(
            SyncTransactionMetadata syncTransactionMetadata, CustomFieldEvaluator customFieldEvaluator) {
        // The bulk operation and its id come from the transaction metadata; the fields provider is
        // the one set in the constructor.
        return loadOperationSupportFactory.get(customFieldEvaluator, syncTransactionMetadata.bingeOperation(), recordType,
                syncTransactionMetadata.bingeId(), replicaLoadTargetFieldsProvider);
    }

    @Override
    protected ReplicaLoadResult completeSuccessfulSync(
            BulkSyncResult bulkSyncResult, ReadOnlyRecordSource source) {
        // Saves the cursor in the inherited field; the source argument is not used here.
        this.cursor = bulkSyncResult.getCursor();
        int totalSourceRows = bulkSyncResult.getTotalSourceRows();
        int numRowsSynced = bulkSyncResult.getNumRowsSynced();
        // Only the row counts reach the caller; getPksToJoinBy uses them to decide whether to load
        // another batch.
        return ReplicaLoadResultFactory.asSuccess(totalSourceRows, numRowsSynced);
    }
}
