/*
 * Removes a record type's footprint from the ADS replica by sending delete writes through
 * DataClient, mostly under the admin security context. The public unload methods read UUIDs from
 * ReadOnlyReplicaMetadata and pass them to removeRecordTypeFromReplica. That method deletes the
 * security policy, then the view (optionally keeping the record id attribute), then the remaining
 * attributes and entities in one bulk delete. unloadAttributeDataFromReplica streams an
 * attribute's entity ids and deletes them in batches sized by SyncConfig; it also clears the
 * updated-primary-keys entities before metadata removal. removeOldRelationshipJoinIndices builds
 * join index attribute pairs from old metadata and deletes them, logging rather than throwing on
 * failure.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsException;
import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.Write;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.data.recordloaders.RecordTypeDataUnloader;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.replicaupdate.LogRyowVsBulk;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.record.service.ReplicaUpdateNemesisProvider;
import com.torneno.record.service.quartz.AdsJoinIndicesHelper;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.reactivex.Observable;
import io.reactivex.internal.util.AtomicThrowable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RecordTypeAdsUnloader implements RecordTypeDataUnloader {
  private static final Logger LOG = Logger.getLogger(RecordTypeAdsUnloader.class);
  /**
   * Compared against AdsUserInputException.getCode() in deleteView; an exception carrying this
   * code is swallowed there, and any other code is rethrown.
   */
  private static final String DELETE_INVALID_VIEW_ADS_ERROR_CODE = "APNX-3-1000-0D1";

  private final DataClient dataClient;
  /**
   * Gates whether the detect-load-running entity and the updated-primary-keys attribute are
   * deleted, and whether that attribute's entities are cleared first.
   */
  private final RecordsFeatureToggle recordsFeatureToggle;
  private final ReplicaUpdateNemesisProvider nemesisProvider;
  private final SpringSecurityContext springSecurityContext;
  /**
   * Supplies the delete batch size used when streaming entity ids in
   * unloadAttributeDataFromReplica.
   */
  private final SyncConfig syncConfig;
  private final ReplicaMetadataService replicaMetadataService;
  private final AdsJoinIndicesHelper adsJoinIndicesHelper;

  public RecordTypeAdsUnloader(
      DataClient dataClient,
      RecordsFeatureToggle recordsFeatureToggle,
      ReplicaUpdateNemesisProvider nemesisProvider,
      SpringSecurityContext springSecurityContext,
      SyncConfig syncConfig,
      ReplicaMetadataService replicaMetadataService,
      AdsJoinIndicesHelper adsJoinIndicesHelper) {
    this.dataClient = dataClient;
    this.recordsFeatureToggle = recordsFeatureToggle;
    this.nemesisProvider = nemesisProvider;
    this.springSecurityContext = springSecurityContext;
    this.syncConfig = syncConfig;
    this.replicaMetadataService = replicaMetadataService;
    this.adsJoinIndicesHelper = adsJoinIndicesHelper;
  }
	
  @Override
  public void unloadRecordDataFromReplica(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReadOnlyReplicaMetadata replicaMetadata, boolean forRecordTypeDeletion){
	// The detect-load-running entity UUID is passed only when forRecordTypeDeletion is true; with
	// null, removeRecordTypeFromReplica skips it. The final false means the record id attribute is
	// not retained, so the view delete removes it, or it joins the bulk delete when there is no
	// view.
	springSecurityContext.runAsAdmin(() ->
        removeRecordTypeFromReplica(
            replicaMetadata.getSecurityPolicyUuid(),
            replicaMetadata.getReplicaViewUuid(),
            replicaMetadata.getUpdatedPrimaryKeysAttributeUuid(),
            forRecordTypeDeletion ? getDetectLoadRunningEntityUuidForUnload(replicaMetadata) : null,
            replicaMetadata.getRecordTypeUuid(),
            replicaMetadata.getRecordIdAdsAttributeUuid(),
			false));
  }

  /**
   * Logs the UUID first when LogRyowVsBulk logging is on; the logging does not change the returned
   * value.
   */
  private String getDetectLoadRunningEntityUuidForUnload(ReadOnlyReplicaMetadata replicaMetadata){
	if(LogRyowVsBulk.doLog()){
		LogRyowVsBulk.log("unloadRecordDataFromReplica deleting detect: ", replicaMetadata.getDetectLoadRunningEntityUuid());
	}
    return replicaMetadata.getDetectLoadRunningEntityUuid();
  }
	
  @Override
  public void unloadShadowViewAndAttributesFromReplica(ReadOnlyReplicaMetadata replicaMetadata) {
    // The nemesis hook is notified with SOURCE_WRITE_SHADOW before deleting. An empty retain set
    // means deleteView keeps none of the shadow view's attributes, and a missing shadow view is
    // tolerated there.
    nemesisProvider.get().beforeUnloadRecordMetadataFromReplica(UnloadContext.SOURCE_WRITE_SHADOW);
    springSecurityContext.runAsAdmin(
        () -> deleteView(replicaMetadata.getShadowReplicaViewUuid(), new HashSet<>()));
  }

  @Override
  public void unloadRecordMetadataFromReplica(UnloadContext context,
      ReadOnlyReplicaMetadata replicaMetadata) {
    // Passes false so the record id attribute is removed along with the rest of the metadata.
    unloadRecordMetadataFromReplica(context, replicaMetadata, false);
  }

  @Override
  public void unloadRecordMetadataFromReplicaExceptRecordIdAttr(UnloadContext context,
      ReadOnlyReplicaMetadata replicaMetadata) {
    // Passes true so the record id attribute survives the view delete and is never added to the
    // bulk delete.
    unloadRecordMetadataFromReplica(context, replicaMetadata, true);
  }

  private void unloadRecordMetadataFromReplica(UnloadContext context,
      ReadOnlyReplicaMetadata replicaMetadata, boolean retainRecordIdAdsAttribute) {
    // Null metadata makes this a no-op, including skipping the nemesis hook.
    if (replicaMetadata != null) {
      nemesisProvider.get().beforeUnloadRecordMetadataFromReplica(context);

      String viewUuid = replicaMetadata.getReplicaViewUuid();
      String securityPolicyUuid = replicaMetadata.getSecurityPolicyUuid();
      String updatedPrimaryKeysAttributeUuid = replicaMetadata
          .getUpdatedPrimaryKeysAttributeUuid();
      String recordTypeUuid = replicaMetadata.getRecordTypeUuid();
      String recordIdAdsAttributeUuid = replicaMetadata.getRecordIdAdsAttributeUuid();

      // Order matters: the updated-primary-keys entities are cleared before
      // removeRecordTypeFromReplica deletes the attribute itself. The first step logs its own
      // failures, so removal continues; failures in the second step propagate. The detect entity
      // UUID is null here, so it is never deleted on this path.
      springSecurityContext.runAsAdmin(() -> {
        deleteEntitiesForUpdatedPrimaryKeysAttr(recordTypeUuid,
            replicaMetadata.getUpdatedPrimaryKeysAttributeUuid());
        removeRecordTypeFromReplica(securityPolicyUuid, viewUuid,
            updatedPrimaryKeysAttributeUuid, null, recordTypeUuid, recordIdAdsAttributeUuid,
            retainRecordIdAdsAttribute);
      });
    }
  }

  @Override
  public AtomicInteger unloadAttributeDataFromReplica(String attributeUuid) {
    // Only the id of each entity in the attribute's search space is projected, since ids are all
    // the delete writes need.
    Observable<Map<String, Object>> observable = dataClient
        .streamingQuery(Query.searchSpace(attributeUuid).project("id"), null);

    AtomicInteger numEntities = new AtomicInteger(0);

    // Errors from the stream are stored here instead of being thrown inside blockingSubscribe,
    // then rethrown once the subscription ends.
    AtomicThrowable errorHolder = new AtomicThrowable();
    // Buffer of ids awaiting deletion; it is cleared after each batch write and reused.
    List<Long> txEntities = new ArrayList<>();
    observable.blockingSubscribe(
        (entity) -> {
          txEntities.add((Long) entity.get("id"));
          numEntities.incrementAndGet();
          // With a batch size of 500 and 1,200 entities, two writes of 500 happen here and the
          // completion handler writes the remaining 200.
          if (txEntities.size() >= this.syncConfig.getDeleteBatchSize()) {
            this.dataClient
                .write(ImmutableList.of(Write.Function.delete(txEntities)));
            txEntities.clear();
          }
        },
        errorHolder::set,
        () -> {
          // Runs only on normal completion and flushes the final partial batch, if any.
          if (txEntities.size() > 0) {
            this.dataClient
                .write(ImmutableList.of(Write.Function.delete(txEntities)));
          }
        });
    // AdsException is rethrown as is; other throwables go through Throwables.propagate, which
    // rethrows runtime exceptions and errors directly and wraps checked ones in a
    // RuntimeException.
    Throwable t = errorHolder.terminate();
    if (t != null) {
      throw t instanceof AdsException ? (AdsException)t : Throwables.propagate(t);
    } else {
      // Counts every id received from the stream, including those in the final partial batch.
      return numEntities;
    }
  }

  @Override
  public void removeOldRelationshipJoinIndices(SupportsReadOnlyReplicatedRecordType recordType,
      ReadOnlyReplicaMetadata oldReplicaMetadata) {
    // Without old metadata or its attribute metadata there are no source attribute UUIDs to build
    // join indices from.
    if (oldReplicaMetadata == null
        || oldReplicaMetadata.getAttributesMetadataAsPojoReadOnly() == null) {
      return;
    }
    try {
      // Collected into a set so each target record type's replica metadata is fetched once, even
      // if several relationships point to it.
      Set<String> targetRecordTypeUuids = recordType.getRecordRelationshipCfgsReadOnly()
          .stream()
          .map(ReadOnlyRecordRelationship::getTargetRecordTypeUuid)
          .collect(Collectors.toSet());
      Map<String, ReadOnlyReplicaMetadata> recordTypeUuidToReplicaMetadata =
          replicaMetadataService.getReplicaMetadata(targetRecordTypeUuids).stream()
              .collect(Collectors.toMap(
                  ReadOnlyReplicaMetadata::getRecordTypeUuid,
                  Function.identity()));
      // This key is present only when a relationship targets the record type itself.
      if (recordTypeUuidToReplicaMetadata.containsKey(recordType.getUuid())) {
        // The current record type's new replica metadata won't have yet updated AdsJoinIndices, so
        // replace with old metadata
        recordTypeUuidToReplicaMetadata.put(recordType.getUuid(), oldReplicaMetadata);
      }

      // save all the write functions to be removed in a list
      List<Object> indicesToRemoveWriteFunctions = recordType.getRecordRelationshipCfgsReadOnly()
          .stream()
          .map(recordRelationship -> getOldAdsJoinAttributeUuidArray(recordRelationship,
              recordTypeUuidToReplicaMetadata, oldReplicaMetadata))
          .filter(Optional::isPresent)
          .map(attributeArrayOpt -> adsJoinIndicesHelper.getAdsJoinRemoveWriteFunction(
              attributeArrayOpt.get()))
          .collect(Collectors.toList());

      // Skips the write entirely when no relationship produced a join index.
      if (!indicesToRemoveWriteFunctions.isEmpty()) {
        dataClient.write(indicesToRemoveWriteFunctions);
      }

    } catch (Exception e) {
      // Failures are logged, not rethrown, so a failed join index cleanup never fails the caller.
      LOG.error("Error when removing old join indices", e);
    }
  }

  /**
   * Removes a record type from read-optimized ADS storage. This will remove the security policy
   * and view, as well as the ADS attributes created for read-optimized storage.
   *
   * @param securityPolicyUuid                          UUID of the record security policy within ADS
   * @param viewUuid                                    Uuid of the view within ADS
   * @param updatedPrimaryKeysAttributeUuid             Uuid of an attribute within ADS that contains all of
   *                                                    the unique field values for the record
   * @param detectLoadRunningEntityUuid                 Uuid of entity in branded table where we check if given
   *                                                    Record Type had a deletion or creation already happening.
   * @param retainRecordIdAdsAttribute Should we delete the attribute which contains all of the record ids, or retain them for future ryow loads/syncs
   */
  @VisibleForTesting
  void removeRecordTypeFromReplica(
      String securityPolicyUuid,
      String viewUuid,
      String updatedPrimaryKeysAttributeUuid,
      String detectLoadRunningEntityUuid,
      String recordTypeUuid,
      String recordIdAdsAttributeUuid,
      boolean retainRecordIdAdsAttribute
  ) {

    // Gathers the UUIDs for the single bulk delete at the end; it stays empty when the toggle is
    // off and the record id attribute needs no separate delete.
    Collection<String> adsUuids = new ArrayList<>();
    try {

      // The policy is deleted first, then the view, and lastly the remaining attributes and
      // entities in a single bulk write.

      if (!Strings.isNullOrEmpty(securityPolicyUuid)) {
        // The policy goes in its own write before the view is touched.
        removeFromReplicaByUuid(securityPolicyUuid);
      }

      if (!Strings.isNullOrEmpty(viewUuid)) {
        // If we're to retain the attribute containing ALL the recordIds, we need to ensure
        // the delete view call doesn't delete it.
        Set<String> adsAttributesToRetain = retainRecordIdAdsAttribute ?
            Collections.singleton(recordIdAdsAttributeUuid)
            : Collections.emptySet();
        // When retaining, the set holds only the record id attribute UUID, so the view delete
        // removes every other view attribute but that one.
        deleteView(viewUuid, adsAttributesToRetain);
      }

      // With the toggle off, neither the detect entity nor the updated-primary-keys attribute is
      // deleted here.
      if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
        if (detectLoadRunningEntityUuid != null) {
          adsUuids.add(detectLoadRunningEntityUuid);
        }

        if (!Strings.isNullOrEmpty(updatedPrimaryKeysAttributeUuid)) {
          adsUuids.add(updatedPrimaryKeysAttributeUuid);
        }
      }

      if (!retainRecordIdAdsAttribute && Strings.isNullOrEmpty(viewUuid) && !Strings.isNullOrEmpty(
          recordIdAdsAttributeUuid)) {
        // Without a view there is no delete view call to remove the record id attribute
        // implicitly, so delete that individual attribute.
        adsUuids.add(recordIdAdsAttributeUuid);
      }

      // A no-op when nothing was collected.
      removeFromReplicaByUuids(adsUuids);
    } catch (Exception e) {
      // The same exception is rethrown after logging, so callers see the original failure,
      // possibly after the policy or view was already deleted.
      LOG.error(
          "Failed to remove record type metadata from replica for Record Type: " + recordTypeUuid, e);
      throw e;
    }
  }

  /**
   * Performs a bulk write to remove all uuids in the list of adsUuids
   */
  @VisibleForTesting
  void removeFromReplicaByUuids(Collection<String> adsUuids) {
    // A null or empty collection sends no write; otherwise all UUIDs go in one delete function,
    // copied into an ArrayList whatever the collection type.
    if(adsUuids != null && !adsUuids.isEmpty()) {
      this.dataClient.write(
          Collections.singletonList(Write.Function.delete(new ArrayList<>(adsUuids))));
    }
  }

  /**
   * Wrapper around removeFromReplicaByUuids for a single ads uuid
   */
  private void removeFromReplicaByUuid(String adsUuid) {
    removeFromReplicaByUuids(Collections.singletonList(adsUuid));
  }

  @VisibleForTesting
  public void deleteEntitiesForUpdatedPrimaryKeysAttr(String recordTypeUuid,
      String updatedPrimaryKeysAttributeUuid) {
    // Both the toggle and a non-empty UUID are required; otherwise nothing is streamed or deleted.
    if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()
        && !Strings.isNullOrEmpty(updatedPrimaryKeysAttributeUuid)) {
      try {
        // Streams and deletes every entity of the attribute; the returned count is only used for
        // the info log.
        AtomicInteger numEntities = unloadAttributeDataFromReplica(updatedPrimaryKeysAttributeUuid);

        if (LOG.isInfoEnabled()) {
          LOG.info(String.format(
              "Successfully deleted %d entities for updatedPrimaryKeysAttributeUuid for Record Type %s.",
              numEntities.get(), recordTypeUuid));
        }
      } catch (Exception e) {
        // Swallowed so the caller can still go on to delete the attribute itself.
        LOG.error(
            "Unable to delete entities for updatedPrimaryKeysAttribute, mostly likely because this attribute and entities have already been deleted "
                + "by a concurrent thread", e);
      }
    }
  }

  /**
   * Looks up the source field's ADS attribute in the old metadata and the target field's attribute
   * in the target's metadata. Returns empty when the target metadata or its attribute metadata is
   * missing, when either lookup gives null, or on any exception, which is logged.
   */
  private Optional<String[]> getOldAdsJoinAttributeUuidArray(
      ReadOnlyRecordRelationship recordRelationship,
      Map<String, ReadOnlyReplicaMetadata> recordTypeUuidToReplicaMetadata,
      ReadOnlyReplicaMetadata oldReplicaMetadata) {
    try {
      final String sourceAttributeUuid = findAdsAttributeUuid(oldReplicaMetadata,
          recordRelationship.getSourceRecordTypeFieldUuid());
      final ReadOnlyReplicaMetadata targetReplicaMetadata = recordTypeUuidToReplicaMetadata.get(
          recordRelationship.getTargetRecordTypeUuid());
      if (targetReplicaMetadata == null
          || targetReplicaMetadata.getAttributesMetadataAsPojoReadOnly() == null) {
        return Optional.empty();
      }
      final String targetAttributeUuid = findAdsAttributeUuid(targetReplicaMetadata,
          recordRelationship.getTargetRecordTypeFieldUuid());
      if (sourceAttributeUuid != null && targetAttributeUuid != null) {
        return Optional.of(
            adsJoinIndicesHelper.createJoinIndexAttributeArray(sourceAttributeUuid,
                targetAttributeUuid));
      }
    } catch (Exception e) {
      LOG.error("Error retrieving target record type while deleting join indices", e);
    }

    return Optional.empty();
  }

  /**
   * Requires non-null attribute metadata; both callers check this first. A null result is treated
   * by the caller as no attribute, and no join index is built.
   */
  private String findAdsAttributeUuid(ReadOnlyReplicaMetadata replicaMetadata, String fieldUuid) {
    return replicaMetadata.getAttributesMetadataAsPojoReadOnly()
        .getAdsUuidByFieldUuid(fieldUuid);
  }

  /**
   * Sends one "deleteView" write command carrying the view id and the attribute ids to keep. Other
   * AdsUserInputException codes and all other exceptions propagate to the caller.
   */
  private void deleteView(String viewUuid, Set<String> adsAttributesToRetain) {
    List<Serializable> deleteViewQuery = Arrays.asList("deleteView",
        ImmutableMap.of("id", viewUuid, "retainedUniqueViewAttrIds", adsAttributesToRetain));

    try {
      dataClient.write(Collections.singletonList(deleteViewQuery));
    } catch (AdsUserInputException e) {
      // Deleting a view that cannot be found fails with an AdsUserInputException carrying
      // DELETE_INVALID_VIEW_ADS_ERROR_CODE. Only ignore the exception if it has that code.
      if (!DELETE_INVALID_VIEW_ADS_ERROR_CODE.equals(e.getCode())) {
        throw e;
      }
      // Treated as success, so repeated unloads of the same view are harmless.
      LOG.debug(String.format("Attempted to delete a non-existent ADS view with uuid: %s", viewUuid));
    }
  }
}
