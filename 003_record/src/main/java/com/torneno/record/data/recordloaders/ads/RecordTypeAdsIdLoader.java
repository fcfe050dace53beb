/*
 * Drains the queue of primary keys kept in the updated-primary-keys attribute during a load. It
 * repeatedly fetches a limited page of queue rows and splits the page into smaller batches. For
 * each batch it re-reads the source rows for those keys and writes them to the shadow replica in
 * the same transaction that deletes the matching queue rows. When a merge conflict occurs, the
 * batch is split again and retried, or its queue rows are simply deleted once the batch cannot be
 * split further. After each page the replica row count is checked against the configured limit,
 * and the total number of keys processed is recorded even when processing fails.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsException;
import com.appian.data.client.AdsMergeConflictException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.Write;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.RecordTypeIdLoader;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.datasync.error.ExceedsReplicaRowLimitException;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.metrics.RecordReplicaLoadMetricsName;
import com.torneno.record.replica.RecordReplicaStatus;
import com.torneno.record.replicaupdate.ByIdTransformingSourceReader;
import com.torneno.record.replicaupdate.LogRyowVsBulk;
import com.torneno.record.service.RecordIdSourceFieldProvider;
import com.torneno.record.service.ReplicaCountsQueryExecutor;
import com.torneno.record.service.ReplicaUpdateNemesisProvider;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RecordTypeAdsIdLoader implements RecordTypeIdLoader {

    private static final Logger LOG = Logger.getLogger(RecordTypeAdsIdLoader.class);

    private final ByIdTransformingSourceReader byIdTransformingSourceReader;
    private final DataClient dataClient;
    private final RecordReplicaLoadMetricsLogger metricsLogger;
    private final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory;
    private final RecordsFeatureToggle recordsFeatureToggle;
    private final ReplicaCountsQueryExecutor replicaCountsQueryExecutor;
    private final SourceDataReaderFactory sourceDataReaderFactory;
    private final SyncConfig syncConfig;
    private final SyncSchemaHelper syncSchemaHelper;
    private final ReplicaUpdateNemesisProvider nemesisProvider;
    private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
    private final SpringSecurityContext springSecurityContext;
    private final RecordIdSourceFieldProvider recordIdSourceFieldProvider;
    private final FeatureToggleClient featureToggleClient;

    public RecordTypeAdsIdLoader(
        ByIdTransformingSourceReader byIdTransformingSourceReader,
        DataClient dataClient,
        RecordReplicaLoadMetricsLogger metricsLogger,
        RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
        RecordsFeatureToggle recordsFeatureToggle,
        ReplicaCountsQueryExecutor replicaCountsQueryExecutor,
        SourceDataReaderFactory sourceDataReaderFactory,
        SyncConfig syncConfig,
        SyncSchemaHelper syncSchemaHelper,
        ReplicaUpdateNemesisProvider nemesisProvider,
        RecordAdsExceptionTranslator recordAdsExceptionTranslator,
        SpringSecurityContext springSecurityContext,
        RecordIdSourceFieldProvider recordIdSourceFieldProvider,
        FeatureToggleClient featureToggleClient
    ) {
        this.dataClient = dataClient;
        this.byIdTransformingSourceReader = byIdTransformingSourceReader;
        this.metricsLogger = metricsLogger;
        this.recordsFeatureToggle = recordsFeatureToggle;
        this.loadOperationSupportFactory = loadOperationSupportFactory;
        this.replicaCountsQueryExecutor = replicaCountsQueryExecutor;
        this.sourceDataReaderFactory = sourceDataReaderFactory;
        this.syncSchemaHelper = syncSchemaHelper;
        this.syncConfig = syncConfig;
        this.nemesisProvider = nemesisProvider;
        this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
        this.springSecurityContext = springSecurityContext;
        this.recordIdSourceFieldProvider = recordIdSourceFieldProvider;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public void processUpdatedPrimaryKeys(
        ReplicaMetadata shadowReplicaMetadata,
        SupportsReadOnlyReplicatedRecordType recordType,
        ReplicaLoadContext replicaLoadContext
    ) {
        if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
            // The work runs inside the metrics timer's callback, which is why the body ends by
            // returning null.
            metricsLogger.time(RecordReplicaLoadMetricsName.QUEUE_PROCESSING_DURATION, shadowReplicaMetadata.getRecordTypeUuid(), () -> {
                // The counter is declared inside the callback so the finally block can log a
                // partial count when an exception stops the loop.
                long totalUpdatedPrimaryKeysProcessed = 0;
                try {
                    String updatedPrimaryKeysAttributeUuid = shadowReplicaMetadata.getUpdatedPrimaryKeysAttributeUuid();
                    // The query has a limit but no offset, so each pass reads again from the start
                    // of the queue. The loop ends only because every processed batch deletes its
                    // queue rows, either through a normal commit or through the conflict path.
                    while (true) {
                        //Fetch updated primary keys in batches, limited by number of rows
                        List<Map<String, Object>> updatedPrimaryKeysResult =
                            fetchBatchOfUpdatedPrimaryKeys(updatedPrimaryKeysAttributeUuid);

                        if (updatedPrimaryKeysResult.isEmpty()){
                            //no more rows to fetch
                            if (LogRyowVsBulk.doLog()) {
                                LogRyowVsBulk.log("processUpdatedPrimaryKeys totalUpdatedPrimaryKeysProcessed=", totalUpdatedPrimaryKeysProcessed);
                            }
                            break;
                        } 
                        // For example, 1,000 fetched rows with an updated-rows batch size of 250
                        // become 4 batches, and each one commits in its own transaction.
                        List<List<Map<String, Object>>> updatedPrimaryKeysResultBatches =
                            Lists.partition(updatedPrimaryKeysResult, syncConfig.getUpdatedRowsBatchSize());
                        processUpdatedPkResultBatchesWithRetry(shadowReplicaMetadata,
                            recordType,
                            updatedPrimaryKeysAttributeUuid,
                            updatedPrimaryKeysResultBatches,
                            replicaLoadContext,
                            0);
                        // This counts every fetched row, including rows whose keys were dropped
                        // after a conflict rather than written.
                        totalUpdatedPrimaryKeysProcessed += updatedPrimaryKeysResult.size();
                        //enforce max replica rows limit
                        enforceMaxReplicatedRowsLimit(recordType, replicaLoadContext);
                    }
                    return null;
                } catch (AdsException e) {
                    // Only AdsException is translated; any other exception passes through
                    // unchanged, and the counter is still logged.
                    throw recordAdsExceptionTranslator.translateAdsException(e);
                } finally {
                    metricsLogger.getCounterLogger().logUpdatedPrimaryKeysProcessed(totalUpdatedPrimaryKeysProcessed, replicaLoadContext.getReplicaLoadCause());
                }
            });
        }
    }

    /**
     * Each row carries the queue entity "id", which is used for deletion, and the queued primary
     * key under the attribute uuid as its key. At most getUpdatedPrimaryKeysBatchSize rows are
     * returned per call.
     */
    List<Map<String, Object>> fetchBatchOfUpdatedPrimaryKeys(String updatedPrimaryKeysAttributeUuid) {
        int updatedPrimaryKeysBatchSize = syncConfig.getUpdatedPrimaryKeysBatchSize();        
        Query query = Query.searchSpace(updatedPrimaryKeysAttributeUuid)
            .project("id")
            .project(updatedPrimaryKeysAttributeUuid)
            .limit(updatedPrimaryKeysBatchSize);
        return dataClient.query(query);
    }

    /**
     * Batches are processed one after another, and batches that committed earlier stay committed
     * if a later one fails. A merge conflict on a batch either drops its keys or splits it and
     * recurses with recursionLevel + 1. Any other exception stops the loop.
     */
    private void processUpdatedPkResultBatchesWithRetry(
        ReplicaMetadata shadowReplicaMetadata,
        SupportsReadOnlyReplicatedRecordType recordType,
        String updatedPrimaryKeysAttributeUuid,
        List<List<Map<String, Object>>> updatedPrimaryKeysResultBatches,
        ReplicaLoadContext replicaLoadContext,
        int recursionLevel
    ){
        for (List<Map<String,Object>> updatedPrimaryKeysResultBatch : updatedPrimaryKeysResultBatches) {            
            try {
                processUpdatedPkResultBatch(shadowReplicaMetadata,
                    recordType,
                    updatedPrimaryKeysAttributeUuid,
                    updatedPrimaryKeysResultBatch,
                    replicaLoadContext,
                    recursionLevel);
            } catch (AdsMergeConflictException e){
                // This is -1 when the exception carries no usable entityIds, so in that case only
                // a single-row batch takes the delete branch.
                int numConflictingEntities = getNumConflictingEntities(e);
                int batchSize = updatedPrimaryKeysResultBatch.size();
                // For example, a batch of 3 that reports 3 conflicting entities has its 3 queue
                // rows deleted, and no source data is written for those keys.
                if (batchSize == numConflictingEntities || batchSize == 1){
                    //every entity conflicts or the batch cannot be split further: just delete the keys
                    AdsReplicaTransaction replicaTransaction = createReplicaTransaction(replicaLoadContext.getUserNameForReplicaWrite());
                    List<Long> updatedPrimaryKeyEntityIdsForBatch = new ArrayList<>(updatedPrimaryKeysResultBatch.size());
                    // A null key set makes the helper collect only the queue entity ids, which is
                    // all the delete needs.
                    populateUpdatedPrimaryKeyData(updatedPrimaryKeysAttributeUuid,
                        updatedPrimaryKeysResultBatch,
                        null,
                        updatedPrimaryKeyEntityIdsForBatch);
                    replicaTransaction.nativeUpdate(Write.Function.delete(updatedPrimaryKeyEntityIdsForBatch))
                        .adsWrite();
                } else {
                    // With a partition factor of at least 2, each sub-batch is smaller than its
                    // parent, so the recursion ends at batches of one row.
                    List<List<Map<String, Object>>> subBatches = 
                        getNewPartitionedBatchList(updatedPrimaryKeysResultBatch, batchSize);
                    processUpdatedPkResultBatchesWithRetry(shadowReplicaMetadata,
                        recordType,
                        updatedPrimaryKeysAttributeUuid,
                        subBatches,
                        replicaLoadContext,
                        recursionLevel + 1);
                }
            }
        }
    }

    @SuppressFBWarnings("DE_MIGHT_IGNORE")
    private int getNumConflictingEntities(AdsMergeConflictException exception){
        int numConflictingEntities = -1;
        try {
            // A missing parameter or a value of another type throws here, and the catch turns that
            // into the -1 default.
            numConflictingEntities = ((ArrayList<Long>) exception.getParam("entityIds")).size();
        } catch (Exception e) {
            //ignore
        }
        return numConflictingEntities;
    }

    private List<List<Map<String, Object>>> getNewPartitionedBatchList(List<Map<String,Object>> updatedPrimaryKeysResultBatch, int batchSize){
        int partitionFactor = syncConfig.getUpdatedRowsBatchPartitionFactor();
        // For example, with a factor of 4, a batch of 3 splits into 3 single rows, and a batch of
        // 100 splits into 4 sub-batches of 25. Integer division can leave one smaller remainder
        // sub-batch, as when a batch of 10 becomes sizes 2, 2, 2, 2, 2.
        if (batchSize <= partitionFactor){
            //more than one, less than or equal to the partition factor
            return Lists.partition(updatedPrimaryKeysResultBatch, 1);
        } else {
            return Lists.partition(updatedPrimaryKeysResultBatch, batchSize / partitionFactor);
        }
    }

    /**
     * The queue rows are deleted in the same ADS write that updates the shadow replica, so they
     * disappear only if the replica update commits. On a conflict they stay for the retry logic to
     * handle.
     */
    void processUpdatedPkResultBatch(ReplicaMetadata shadowReplicaMetadata,
        SupportsReadOnlyReplicatedRecordType recordType,
        String updatedPrimaryKeysAttributeUuid,
        List<Map<String, Object>> updatedPrimaryKeysResultBatch,
        ReplicaLoadContext replicaLoadContext,
        int recursionLevel
    ) {
        // The set collapses duplicate keys so each source row is read and written once, while the
        // id list keeps every queue entity so that all of them get deleted.
        Set<Object> primaryKeysForBatch = new HashSet<>(updatedPrimaryKeysResultBatch.size());
        List<Long> updatedPrimaryKeyEntityIdsForBatch = new ArrayList<>(updatedPrimaryKeysResultBatch.size());
        populateUpdatedPrimaryKeyData(updatedPrimaryKeysAttributeUuid,
            updatedPrimaryKeysResultBatch,
            primaryKeysForBatch,
            updatedPrimaryKeyEntityIdsForBatch);

        AdsReplicaTransaction replicaTransaction = createReplicaTransaction(replicaLoadContext.getUserNameForReplicaWrite());
        Batch batch = fetchUpdatedSourceData(recordType, shadowReplicaMetadata, primaryKeysForBatch, replicaLoadContext);
        // The hook fires after the source read and just before the commit, and it receives the
        // recursion depth so it can target split retries.
        nemesisProvider.get().loadRecordDataToReplica_justBeforeUpdatedPkAdsCommit(recursionLevel, updatedPrimaryKeysAttributeUuid, updatedPrimaryKeysResultBatch);
        replicaTransaction.nativeUpdate(Write.Function.delete(updatedPrimaryKeyEntityIdsForBatch))
            .update(shadowReplicaMetadata.getAttributesMetadataAsPojoReadOnly(), recordType, batch, primaryKeysForBatch, RecordReplicaStatus.SHADOW)
            .adsWrite();
    }

    private void populateUpdatedPrimaryKeyData(String updatedPrimaryKeysAttributeUuid,
        List<Map<String, Object>> updatedPrimaryKeysResultBatch,
        Set<Object> primaryKeysForBatch,
        List<Long> updatedPrimaryKeyEntityIdsForBatch
        ){
        for (Map<String, Object> row : updatedPrimaryKeysResultBatch) {
            if (primaryKeysForBatch != null){
                primaryKeysForBatch.add(row.get(updatedPrimaryKeysAttributeUuid));    
            }
            // Each "id" value must be a Long; any other type fails the cast here.
            updatedPrimaryKeyEntityIdsForBatch.add((Long)row.get("id"));
        }
    }

    Batch fetchUpdatedSourceData(
        SupportsReadOnlyReplicatedRecordType recordTypeDef,
        ReadOnlyReplicaMetadata replicaMetadata,
        Set<Object> updatedIds,
        ReplicaLoadContext replicaLoadContext
    ) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Fetching source data for the " + recordTypeDef.getName() + " record type "
                + "with the following ids: " + updatedIds);
        }
        // A by-id reader is built for each call from the record type's source configuration and
        // uuid, and the transforming reader turns its output into a replica batch for the given
        // keys.
        ByIdSourceDataReader byIdReader = sourceDataReaderFactory.getByIdReader(
            recordTypeDef.getSourceConfiguration(), recordTypeDef.getUuid());
        return byIdTransformingSourceReader.read(byIdReader, recordTypeDef, replicaMetadata, updatedIds, replicaLoadContext);
    }

    @Override
    public AdsReplicaTransaction createReplicaTransaction(String userName) {
        return AdsReplicaTransaction.newAdsReplicaTransaction(dataClient, loadOperationSupportFactory, recordsFeatureToggle,
            recordAdsExceptionTranslator, springSecurityContext, userName, recordIdSourceFieldProvider, featureToggleClient);
    }

    void enforceMaxReplicatedRowsLimit(SupportsReadOnlyReplicatedRecordType recordType,
                                               ReplicaLoadContext replicaLoadContext){
        // A record type missing from the count result is treated as having 0 rows.
        int totalNumRecordsInReplica = replicaCountsQueryExecutor
            .countRowsOfRecordTypesInReplica(ImmutableList.of(recordType))
            .getOrDefault(recordType, 0);
        // Record types with rolling sync enabled use the limit that includes the buffer.
        int maxNumberOfRecords = replicaLoadContext.isRollingSyncEnabledForRecord(recordType) ?
            syncConfig.getMaxNumberOfRecordsWithBuffer() : syncConfig.getMaxNumberOfRecords();

        // The comparison is strict, so with a limit of 1,000, exactly 1,000 rows pass and 1,001
        // rows throw.
        if (totalNumRecordsInReplica > maxNumberOfRecords) {
            throw new ExceedsReplicaRowLimitException();
        }
    }
}
