package com.torneno.record.data.recordloaders;

import com.torneno.record.domain.ReadOnlyRecordFieldAdsMetadata;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.ReplicaAttributesMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricTimer;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.service.ReplicaMetadataService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Drives how a record type's live replica metadata is invalidated after unrecoverable errors and
 * how a freshly loaded shadow replica is made live.
 */
public class ReplicaMetadataControllerImpl implements ReplicaMetadataController {
    private static final Logger LOG = Logger.getLogger(ReplicaMetadataControllerImpl.class);

    private final RecordTypeDataUnloader recordTypeDataUnloader;
    private final RecordTypeDataLoader recordTypeDataLoader;
    private final ReplicaMetadataService replicaMetadataService;
    private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;

    public ReplicaMetadataControllerImpl(RecordTypeDataUnloader recordTypeDataUnloader,
                                         RecordTypeDataLoader recordTypeDataLoader,
                                         ReplicaMetadataService replicaMetadataService,
                                         RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
        this.recordTypeDataUnloader = recordTypeDataUnloader;
        this.recordTypeDataLoader = recordTypeDataLoader;
        this.replicaMetadataService = replicaMetadataService;
        this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
    }


    /**
     * Unloads the live data of the provided record type except for its record IDs, clears the
     * replica view and security policy UUIDs on the {@link ReplicaMetadata} object and publishes it.
     * Failures are logged rather than thrown.
     *
     * @param liveReplicaMetadata metadata of the live replica
     * @param recordType recordType
     */
    @Override
    public void invalidateReplicaMetadataAndPublish(ReplicaMetadata liveReplicaMetadata, SupportsReadOnlyReplicatedRecordType recordType) {
        // Unload failures are already logged inside the called method. The finally block also
        // covers errors thrown before that logging, so the UUIDs are still cleared.
        try {
            invalidateReplicaMetadataWithoutPublish(RecordTypeDataUnloader.UnloadContext.SYNC_LIVE, liveReplicaMetadata, recordType);
        } finally {
            // Metadata must be published even if invalidateReplicaMetadataWithoutPublish fails.
            try {
                // Both UUIDs are cleared on the passed-in object before publishing. The caller's
                // instance therefore reflects the invalidated state even if publishing fails.
                liveReplicaMetadata.setReplicaViewUuid(null);
                liveReplicaMetadata.setSecurityPolicyUuid(null);
                replicaMetadataService.publishReplicaMetadata(liveReplicaMetadata);
            } catch (Exception e) {
                LOG.error("Failed to update metadata during invalidation of Record Type: " + recordType.getName(), e);
            }
        }
    }

    /**
     * Cleans up live data for the provided record type without publishing updates to its replica metadata.
     *
     * Please see {@link ReplicaMetadataControllerImpl#invalidateReplicaMetadataAndPublish} for details on metadata cleanup.
     *
     * @param context UnloadContext representing which replica is being cleared
     * @param liveReplicaMetadata metadata of the live replica
     * @param recordType recordType
     */
    public void invalidateReplicaMetadataWithoutPublish(RecordTypeDataUnloader.UnloadContext context, ReplicaMetadata liveReplicaMetadata, SupportsReadOnlyReplicatedRecordType recordType) {
        // Exceptions are logged and swallowed, so callers carry on whether or not the unload
        // succeeded.
        try {
            cleanupAfterNonRecoverableError(context, liveReplicaMetadata, recordType);
        } catch (Exception e) {
            LOG.error("Failed to clean up live data for invalid Record Type: " + recordType.getName(), e);
        }
    }

    /**
     * Activates the shadow replica in ADS, records the load duration and last update time on the
     * shadow replica metadata, publishes it and logs how long the metadata was out of sync.
     *
     * @param loadDuration duration of the load in seconds
     * @param shadowReplicaMetadata replicaMetadata
     */
    @Override
    public void activateReplicaMetadata(double loadDuration, ReplicaMetadata shadowReplicaMetadata, ReadOnlyReplicaMetadata liveReplicaMetadata, SupportsReadOnlyReplicatedRecordType recordType,
                                        RecordReplicaLoadMetricTimer metricTimer, Long replicaLoadEventId) {
        // Activation runs first. If it throws, nothing is published and no out-of-sync duration is
        // logged.
        recordTypeDataLoader.activateReplicaInAds(shadowReplicaMetadata, liveReplicaMetadata, recordType, replicaLoadEventId);
        // Converts seconds to milliseconds and truncates toward zero. For example, 2.5 s becomes
        // 2500 ms and 0.0019 s becomes 1 ms.
        shadowReplicaMetadata.setLastLoadDurationMs((long) (loadDuration * 1000));
        shadowReplicaMetadata.setReplicaLastUpdatedMs(System.currentTimeMillis());
        replicaMetadataService.publishReplicaMetadata(shadowReplicaMetadata);
        recordReplicaLoadMetricsLogger.logMetadataOutOfSyncDuration(recordType.getUuid(), metricTimer);
    }

    /**
     * Keeps only the field metadata of the record ID field, unsets the isLive attribute UUID and
     * unloads all record metadata from the live replica except the record ID attribute.
     */
    private void cleanupAfterNonRecoverableError(final RecordTypeDataUnloader.UnloadContext context, final ReplicaMetadata liveReplicaMetadata, final SupportsReadOnlyReplicatedRecordType recordType) {
        // Dereferenced before any cleanup. A null record ID field throws here, and the unload
        // below never runs.
        final String recordIdAttributeUuid = recordType.getRecordIdSourceField().getUuid();
        final ReplicaAttributesMetadata liveAttributesMetadata = liveReplicaMetadata.getAttributesMetadataAsPojo();
        // When there is no attributes metadata, the field list is left alone, but the replica
        // unload below still runs.
        if (liveAttributesMetadata != null) {
            final List<? extends ReadOnlyRecordFieldAdsMetadata> recordFieldAdsMetadataList = liveAttributesMetadata.getRecordFieldAdsMetadataListReadOnly();
            // Keeps only the entries whose field UUID equals the record ID field's UUID, which may
            // be none. An entry with a null field UUID throws here.
            liveAttributesMetadata.setRecordFieldAdsMetadataList(recordFieldAdsMetadataList.stream()
                    .filter(fieldMetadata -> fieldMetadata.getFieldUuid().equals(recordIdAttributeUuid))
                    .collect(Collectors.toList())
            );
            liveAttributesMetadata.setIsLiveAdsAttributeUuid(null);
            // Stores the trimmed attributes on the metadata before the unloader receives that same
            // metadata.
            liveReplicaMetadata.setAttributesMetadata(liveAttributesMetadata);
        }

        recordTypeDataUnloader.unloadRecordMetadataFromReplicaExceptRecordIdAttr(context, liveReplicaMetadata);
    }
}
