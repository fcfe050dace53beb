/*
 * Tracks the phases of a replica load, but only while the HandleConcurrentLoadAndRyow toggle is
 * on; with it off, every method returns without doing anything. The same shadow ReplicaMetadata
 * object is passed through all four calls and changed along the way. The calls must come in this
 * order: load start, end of schema creation, end of loading batches, end of loading updated
 * primary keys. Each step reads what an earlier step stored on the shadow metadata, such as the
 * updated-primary-keys attribute uuid and the detect-load-running entity id and uuid. Two of the
 * steps publish a metadata copy built from the pre-load metadata, and the last step writes
 * straight to the data store.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.DataClient;
import com.appian.data.client.TxResult;
import com.appian.data.client.Write;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.data.recordloaders.RecordReplicaLoadPhaseManager;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.metrics.RecordReplicaLoadMetricTimer;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.metrics.RecordReplicaLoadMetricsName;
import com.torneno.record.replicaupdate.LogRyowVsBulk;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.record.service.ReplicaUpdateNemesisProvider;

import java.util.List;

import org.apache.log4j.Logger;

public class RecordReplicaLoadPhaseManagerImpl implements RecordReplicaLoadPhaseManager {

    private static final Logger LOG = Logger.getLogger(RecordReplicaLoadPhaseManagerImpl.class);

    private final ReplicaMetadataService replicaMetadataService;
    private final RecordsFeatureToggle recordsFeatureToggle;
    private final DataClient dataClient;
    private final ReplicaUpdateNemesisProvider nemesisProvider;
    private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
    /**
     * Builds, reads, deletes and recreates the detect-load-running entity, whose id and uuid both
     * the shadow and the published metadata point at.
     */
    private final DetectLoadRunningEntityHelper detectLoadRunningEntityHelper;

    public RecordReplicaLoadPhaseManagerImpl(
        DataClient dataClient,
        ReplicaMetadataService replicaMetadataService,
        RecordsFeatureToggle recordsFeatureToggle,
        ReplicaUpdateNemesisProvider nemesisProvider,
        RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
        DetectLoadRunningEntityHelper detectLoadRunningEntityHelper
    ) {
        this.dataClient = dataClient;
        this.replicaMetadataService = replicaMetadataService;
        this.recordsFeatureToggle = recordsFeatureToggle;
        this.nemesisProvider = nemesisProvider;
        this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
        this.detectLoadRunningEntityHelper = detectLoadRunningEntityHelper;
    }

    @Override
    public void signalLoadStart(ReplicaMetadata shadowReplicaMetadata, TxResult txResult) {
        if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
            // resolve the uuid the transaction assigned to the updated primary keys attribute
            String updatedPrimaryKeysAttributeUuid = txResult.getResolvedUuid(SyncSchemaHelper.UPDATED_PRIMARY_KEYS_ATTR_NEGATIVE_ID);
            shadowReplicaMetadata.setUpdatedPrimaryKeysAttributeUuid(updatedPrimaryKeysAttributeUuid);

            // The detect-load-running entity is taken from the same transaction, so the shadow
            // metadata ends up referring to entities created in that single write.
            IdAndUuid idAndUuid = detectLoadRunningEntityHelper.getDetectLoadRunningEntityIdUuidFromTx(txResult);
            shadowReplicaMetadata.setDetectLoadRunningEntityIdAndUuid(idAndUuid);
        }
    }

    @Override
    public void signalEndOfSchemaCreation(
        ReadOnlyReplicaMetadata preLoadReplicaMetadata,
        ReplicaMetadata shadowReplicaMetadata,
        RecordReplicaLoadMetricTimer setupPhaseMetadataTimer
    ) {
        if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
            String recordTypeUuid = shadowReplicaMetadata.getRecordTypeUuid();
            try {
                //create editable copy of preloadReplicaMetadata with columns from shadowReplicaMetadata and publish
                ReplicaMetadata publishedReplicaMetadata = preLoadReplicaMetadata.createEditableCopy();
                publishedReplicaMetadata.setDetectLoadRunningEntityIdAndUuid(shadowReplicaMetadata
                    .getDetectLoadRunningEntityIdAndUuid());
                publishedReplicaMetadata.setUpdatedPrimaryKeysAttributeUuid(shadowReplicaMetadata
                    .getUpdatedPrimaryKeysAttributeUuid());
                publishedReplicaMetadata.setShadowReplicaViewUuid(shadowReplicaMetadata.getReplicaViewUuid());
                publishedReplicaMetadata.setShadowAttributesMetadata(shadowReplicaMetadata.getAttributesMetadata());
                if (LogRyowVsBulk.doLog()) {
                    LogRyowVsBulk.log("signalEndOfSchemaCreation preLoad.detect:", preLoadReplicaMetadata
                        .getDetectLoadRunningEntityIdAndUuid(), " toBePublished.detect:", publishedReplicaMetadata
                            .getDetectLoadRunningEntityIdAndUuid());
                }
                replicaMetadataService.publishReplicaMetadata(publishedReplicaMetadata);
                // The timer comes from the caller and is stopped here only after the publish
                // succeeds. The logged duration therefore covers the whole window up to
                // publication.
                recordReplicaLoadMetricsLogger.logMetadataOutOfSyncDuration(recordTypeUuid, setupPhaseMetadataTimer);

                //nemesis hook - error after metadata published and before the first batch is loaded
                nemesisProvider.get().loadRecordDataToReplica_beforeFirstBatch(shadowReplicaMetadata);
            } catch (Exception e) {
                LOG.error("Metadata update at end of schema creation failed during sync for Record Type UUID: " + recordTypeUuid, e);
                // Precise rethrow lets this compile without a throws clause, because the try body
                // throws only unchecked exceptions; the caller sees the original exception after
                // it has been logged.
                throw e;
            }
        }
    }

    @Override
    public void signalEndOfLoadingBatches(ReadOnlyReplicaMetadata preLoadReplicaMetadata, ReplicaMetadata shadowReplicaMetadata) {
        if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
            //nemesis hook - an error immediately after loading the last batch of records and before the PK Queue is loaded
            nemesisProvider.get().loadRecordDataToReplica_afterLoadingBatches();

            String recordTypeUuid = shadowReplicaMetadata.getRecordTypeUuid();
            try {
                //we need to create new detect running entity and set its element key as the valid running entity in shadowReplicaMetadata and published metadata
                //create editable copy of preloadReplicaMetadata with columns from shadowReplicaMetadata and publish
                ReplicaMetadata publishedReplicaMetadata = preLoadReplicaMetadata.createEditableCopy();
                // The timer starts before the entity is recreated, so the measured out-of-sync
                // window includes the recreate as well as the publish.
                RecordReplicaLoadMetricTimer loadingPhaseMetadataTimer = new RecordReplicaLoadMetricTimer(
                    RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_LOADING_PHASE);
                IdAndUuid newlyCreatedIdAndUuid = detectLoadRunningEntityHelper.deleteAndRecreateDetectLoadRunningEntity(shadowReplicaMetadata, loadingPhaseMetadataTimer);
                shadowReplicaMetadata.setDetectLoadRunningEntityIdAndUuid(newlyCreatedIdAndUuid);
                publishedReplicaMetadata.setDetectLoadRunningEntityIdAndUuid(newlyCreatedIdAndUuid);

                // Only the published copy loses the reference; the attribute itself is deleted
                // later in signalEndOfLoadingUpdatedPrimaryKeys.
                publishedReplicaMetadata.setUpdatedPrimaryKeysAttributeUuid(null);
                publishedReplicaMetadata.setShadowReplicaViewUuid(shadowReplicaMetadata.getReplicaViewUuid());
                publishedReplicaMetadata.setShadowAttributesMetadata(shadowReplicaMetadata.getAttributesMetadata());
                if (LogRyowVsBulk.doLog()) {
                    LogRyowVsBulk.log("signalEndOfLoadingBatches preLoad.detect:", preLoadReplicaMetadata
                        .getDetectLoadRunningEntityIdAndUuid(), " toBePublished.detect:", newlyCreatedIdAndUuid);
                }
                replicaMetadataService.publishReplicaMetadata(publishedReplicaMetadata);
                recordReplicaLoadMetricsLogger.logMetadataOutOfSyncDuration(recordTypeUuid, loadingPhaseMetadataTimer);
                nemesisProvider.get().loadRecordDataToReplica_beforeLoadingUpdatedPks(shadowReplicaMetadata);
            } catch (Exception e) {
                LOG.error("Metadata update at end of loading batches failed during sync for Record Type UUID: " + recordTypeUuid, e);
                throw e;
            }
        }
    }

    @Override
    public void signalEndOfLoadingUpdatedPrimaryKeys(ReplicaMetadata shadowReplicaMetadata) {
        if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
            //nemesis hook - an error at the end of the loading phase (after finishing loading updated pks, but before clearing the updated primary keys attribute)
            nemesisProvider.get().loadRecordDataToReplica_afterLoadingUpdatedPks();

            try {
                String updatedPrimaryKeysAttributeUuid = shadowReplicaMetadata.getUpdatedPrimaryKeysAttributeUuid();
                // The helper's list is extended in place, so it has to be a mutable list.
                List<Object> updates = detectLoadRunningEntityHelper.makeUpdatesForSignalPhaseChange(shadowReplicaMetadata);
                updates.add(Write.Function.delete(updatedPrimaryKeysAttributeUuid));

                if (LogRyowVsBulk.doLog()) {
                    LogRyowVsBulk.log("signalEndOfLoadingUpdatedPrimaryKeys updates: ", updates);
                }
                TxResult txResult = dataClient.write(updates);
                // The new detect entity id and uuid are resolved from this write's result, the
                // same way signalLoadStart resolves them from the schema transaction.
                IdAndUuid idAndUuid = detectLoadRunningEntityHelper.getDetectLoadRunningEntityIdUuidFromTx(txResult);
                if (LogRyowVsBulk.doLog()) {
                    LogRyowVsBulk.log("signalEndOfLoadingUpdatedPrimaryKeys preUpdate.detect:", shadowReplicaMetadata
                        .getDetectLoadRunningEntityIdAndUuid(), " toBePublished.detect:", idAndUuid);
                }
                // If the write throws, these lines are skipped and the shadow metadata still holds
                // the old detect entity and attribute uuid.
                shadowReplicaMetadata.setDetectLoadRunningEntityIdAndUuid(idAndUuid);
                shadowReplicaMetadata.setUpdatedPrimaryKeysAttributeUuid(null);
            } catch (Exception e) {
                LOG.error("Metadata update failed at end of loading updated keys during sync for Record Type UUID: " + shadowReplicaMetadata.getRecordTypeUuid(), e);
                throw e;
            }
        }
    }
}
