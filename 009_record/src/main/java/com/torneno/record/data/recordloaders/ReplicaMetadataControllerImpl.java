/*
 * Invalidates and activates replica metadata for a record type. Invalidation trims the live
 * attributes metadata down to the record ID field and hands the removed field attributes to the
 * unloader. The publishing variant then clears the view and security policy UUIDs and publishes
 * the record type's metadata even when cleanup fails. Activation asks the loader to promote the
 * shadow metadata in ADS, stamps the load duration and update time, publishes, and then logs how
 * long the metadata was out of sync.
 */
package com.torneno.record.data.recordloaders;

import com.torneno.record.data.recordloaders.RecordTypeDataUnloader.UnloadContext;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;
import com.torneno.record.domain.RecordFieldAdsMetadata;
import com.torneno.record.domain.RecordReplicaAttributesMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.domain.SupportsReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricTimer;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.service.ReplicaMetadataService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ReplicaMetadataControllerImpl implements ReplicaMetadataController {

  private static final Logger LOG = Logger.getLogger(ReplicaMetadataControllerImpl.class);

  private final RecordTypeDataUnloader recordTypeDataUnloader;
  private final RecordTypeDataLoader recordTypeDataLoader;
  private final ReplicaMetadataService replicaMetadataService;
  private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;


  public ReplicaMetadataControllerImpl(
      final RecordTypeDataUnloader recordTypeDataUnloader,
      final RecordTypeDataLoader recordTypeDataLoader,
      final ReplicaMetadataService replicaMetadataService,
      final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
    this.recordTypeDataUnloader = recordTypeDataUnloader;
    this.recordTypeDataLoader = recordTypeDataLoader;
    this.replicaMetadataService = replicaMetadataService;
    this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
  }

  @Override
  public void invalidateReplicaMetadataAndPublish(final ReplicaMetadata liveReplicaMetadata,
      final SupportsReplicatedRecordType recordType) {
    // The finally block makes the clearing and publishing below run whether or not the
    // invalidation step throws.
    try {
      invalidateReplicaMetadataWithoutPublish(UnloadContext.SYNC_LIVE, liveReplicaMetadata, recordType);
    } finally {
      // Failures while publishing are logged and swallowed so that an exception cannot escape from
      // the finally block.
      try {
        liveReplicaMetadata.setReplicaViewUuid(null);
        liveReplicaMetadata.setSecurityPolicyUuid(null);
        // The mutated live metadata is reattached to the record type before publishing, so the
        // published state no longer carries the view or security policy UUID.
        recordType.setReplicaMetadata(liveReplicaMetadata);

        replicaMetadataService.publishReplicaMetadata(recordType);
      } catch (Exception e) {
        LOG.error("Failed to update metadata during invalidation of Record Type: " + recordType.getName(), e);
      }
    }
  }

  /**
   * Invalidates replica metadata but does NOT publish it.
   */
  @Override
  public void invalidateReplicaMetadataWithoutPublish(final UnloadContext context, final ReplicaMetadata liveReplicaMetadata, final SupportsReplicatedRecordType recordType) {
    // Cleanup errors are logged rather than rethrown, so callers such as the publishing variant
    // carry on to their next step.
    try {
      cleanupAfterNonRecoverableError(context, liveReplicaMetadata, recordType);
    } catch (Exception e) {
      LOG.error("Failed to clean up live data for invalid Record Type: " + recordType.getName(), e);
    }
  }

  @Override
  public void activateReplicaMetadata(final double loadDuration, final ReplicaMetadata shadowReplicaMetadata,
      final ReplicaMetadata liveReplicaMetadata, final SupportsReplicatedRecordType recordType, RecordReplicaLoadMetricTimer metricTimer, final Long replicaLoadEventId) {
    // The ADS activation runs first; if it throws, no timing fields are stamped and nothing is
    // published.
    recordTypeDataLoader.activateReplicaInAds(shadowReplicaMetadata, liveReplicaMetadata, recordType, replicaLoadEventId);
    // The duration arrives in seconds and is stored in milliseconds, truncated by the cast, so
    // 1.2345 s becomes 1234 ms.
    shadowReplicaMetadata.setLastLoadDurationMs((long) (loadDuration * 1000d));
    shadowReplicaMetadata.setReplicaLastUpdatedMs(System.currentTimeMillis());

    // The out-of-sync metric on the next line is only logged if this publish returns without
    // throwing.
    replicaMetadataService.publishReplicaMetadata(recordType);
    recordReplicaLoadMetricsLogger.logMetadataOutOfSyncDuration(recordType.getUuid(), metricTimer);
  }

  /**
   * Splits the live attributes metadata into the record ID field, which stays, and every other
   * pushed field, which is removed. It then calls the unloader, both when attributes metadata is
   * present and when it is absent.
   */
  private void cleanupAfterNonRecoverableError(final UnloadContext context, final ReplicaMetadata liveReplicaMetadata, final SupportsReplicatedRecordType recordType) {
    // The record ID field's UUID is the key that decides which field entries stay and which are
    // removed.
    String recordIdAttributeUuid = recordType.getRecordIdSourceField().getUuid();
    Optional<ReadOnlyRecordReplicaAttributesMetadata> attributesMetadataToRemoveOpt = Optional.empty();

    // If the live side has attribute data then we need to remove invalid field data from attributes metadata
    // Otherwise, there's no need to change the attributes metadata object
    RecordReplicaAttributesMetadata liveAttributesMetadata = liveReplicaMetadata.getAttributesMetadataAsPojo();
    // With no live attributes metadata, the Optional stays empty and the unloader is told there
    // are no field attributes to remove.
    if (liveAttributesMetadata != null) {
      // Find attributes we pushed to ADS for this Record Type metadata
      List<RecordFieldAdsMetadata> fieldsMetadataWithoutRecordId = liveAttributesMetadata.getRecordFieldAdsMetadataList()
          .stream()
          .filter(fieldMetadata -> !fieldMetadata.getFieldUuid().equals(recordIdAttributeUuid))
          .collect(Collectors.toList());

      // For example, live fields [recordId, A, B] give a removal set of [A, B], and the live list
      // keeps only [recordId].
      RecordReplicaAttributesMetadata attributesMetadataToRemove = new RecordReplicaAttributesMetadata(fieldsMetadataWithoutRecordId.size());
      attributesMetadataToRemove.setRecordFieldAdsMetadataList(fieldsMetadataWithoutRecordId);
      // The is-live attribute goes into the removal set and is then cleared on the live side
      // below.
      attributesMetadataToRemove.setIsLiveAdsAttributeUuid(liveAttributesMetadata.getIsLiveAdsAttributeUuid());

      // Remove all field data except for Record ID since we need to keep its attribute so the attributes metadata object is still valid for querying
      liveAttributesMetadata.setRecordFieldAdsMetadataList(
          liveAttributesMetadata.getRecordFieldAdsMetadataList()
              .stream().filter(fieldMetadata -> fieldMetadata.getFieldUuid().equals(recordIdAttributeUuid))
              .collect(Collectors.toList())
      );
      liveAttributesMetadata.setIsLiveAdsAttributeUuid(null);

      // The trimmed object is stored back on the live metadata so that the unload call sees the
      // reduced field list.
      liveReplicaMetadata.setAttributesMetadata(liveAttributesMetadata);
      attributesMetadataToRemoveOpt = Optional.of(attributesMetadataToRemove);
    }

    recordTypeDataUnloader.unloadRecordMetadataFromReplica(context, liveReplicaMetadata, recordType.getName(), attributesMetadataToRemoveOpt);
  }

}
