package com.torneno.record.service.quartz;

import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.record.domain.RecordTypeUniqueIdentifier;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.service.RecordRelationshipLookup;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job that synchronizes ADS join indices (creates missing ones and deletes unused ones).
 * Job is run as admin.
 */
@DisallowConcurrentExecution
public class SynchronizeAdsJoinIndicesJob implements Job {

  /**
   * Log the start and end of each run. An error log is written only when the run fails.
   */
  private static final Logger LOG = Logger.getLogger(SynchronizeAdsJoinIndicesJob.class);

  @Autowired
  private SpringSecurityContext springSecurityContext;

  @Autowired
  private DataClientSingletonSupplier dataClientSupplier;

  @Autowired
  private ReplicatedRecordTypeLookup replicatedRecordTypeLookup;

  @Autowired
  private RecordRelationshipLookup recordRelationshipLookup;

  @Autowired
  private AdsJoinIndicesHelper adsJoinIndicesHelper;

  public SynchronizeAdsJoinIndicesJob() {}

  @VisibleForTesting
  SynchronizeAdsJoinIndicesJob(SpringSecurityContext springSecurityContext,
                               DataClientSingletonSupplier dataClientSupplier,
                               ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
                               RecordRelationshipLookup recordRelationshipLookup,
                               AdsJoinIndicesHelper adsJoinIndicesHelper) {
    this.springSecurityContext = springSecurityContext;
    this.dataClientSupplier = dataClientSupplier;
    this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
    this.recordRelationshipLookup = recordRelationshipLookup;
    this.adsJoinIndicesHelper = adsJoinIndicesHelper;
  }

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    LOG.info("Started syncing of ADS join indices");
    // The data client is fetched before switching to the admin context. It is only used for the
    // final batched removal.
    DataClient dataClient = dataClientSupplier.get();
    try {
      springSecurityContext.runAsAdmin(
          // create join index for every (multi)relationship field
          () -> {
            // Fetch list of all persisted join indices, store in map: joinIndexName -> isIndexUsed
            // Demarcate index as used if a join index which corresponds to a (multi)relationship field is found
            List<Long[]> allAdsJoinIndices = adsJoinIndicesHelper.getAllAdsRecordsJoinIndices();
            // Every persisted index starts as false. createIndicesIfMissing sets matching keys to
            // true, and removeUnusedIndices deletes whatever is still false, so these steps must
            // keep this order.
            Map<String, Boolean> persistedAdsJoinIndicesMap = allAdsJoinIndices.stream()
                .map(arr -> joinIndexMapKey(arr[0], arr[1]))
                // Duplicate keys (join indices on the same pair of fields) keep the first entry
                .collect(Collectors.toMap(Function.identity(), key -> false, (index1, index2) -> index1));
            List<Long> recordTypeIds = recordRelationshipLookup.getIdsOfRecordTypesWithRelationships();
            createIndicesIfMissing(recordTypeIds, persistedAdsJoinIndicesMap);
            removeUnusedIndices(dataClient, persistedAdsJoinIndicesMap);
          }
      );
    } catch (Exception e) {
      LOG.error("Error syncing ADS join indices", e);
      // Any failure from the admin block is logged and rethrown wrapped, so Quartz records the run
      // as failed. The completion log line is then skipped.
      throw new JobExecutionException(e);
    }
    LOG.info("Completed syncing of ADS join indices");
  }

  /**
   * The key does not depend on argument order: the smaller id comes first, so (7, 3) and (3, 7)
   * both give "3:7". Both ids must be non-null because the comparison unboxes them.
   */
  private String joinIndexMapKey(Long l1, Long l2) {
    return l1 < l2 ? String.format("%d:%d", l1, l2) : String.format("%d:%d", l2, l1);
  }

  /**
   * Creates the missing join indices for the relationships of the given record types and marks every index
   * that belongs to one of these relationships as used in the map.
   */
  private void createIndicesIfMissing(List<Long> recordTypeIds, Map<String, Boolean> persistedAdsJoinIndicesMap) {
    try {
      // Query replicated record types with the given ids
      List<? extends SupportsReadOnlyReplicatedRecordType> recordTypes =
          replicatedRecordTypeLookup.getByIds_readOnly(recordTypeIds);
      // Grab info for indices for each relationship
      List<RelationshipInfoWrapper> relationshipInfos = getRelationshipInfosForRecordTypes(recordTypes);
      // Query attribute names to filter out names with multiple values
      List<String> allAttrNames = getAttrNamesForRelationships(relationshipInfos);
      Map<String, Long> adsNameToIdMap = adsJoinIndicesHelper.getAdsAttributeNameToIdMap(allAttrNames);

      relationshipInfos.stream()
          .map(info -> info.setAttrAdsIdFromMap(adsNameToIdMap))
          .forEach(info -> createIndexIfMissing(persistedAdsJoinIndicesMap, info));
    } catch (Exception e) {
      // The failure is logged and rethrown, so execute does not continue to the removal step.
      LOG.warn(String.format("Error querying relationships for record type ids: {%s}", recordTypeIds), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Record type uuids must be distinct. toMap throws IllegalStateException on a duplicate uuid,
   * and the caller's catch logs it.
   */
  private List<RelationshipInfoWrapper> getRelationshipInfosForRecordTypes(
      List<? extends SupportsReadOnlyReplicatedRecordType> recordTypes
  ) {
    // Create map of recordType uuid -> List(relationship information)
    Map<String, List<ReadOnlyRecordRelationship>> recordTypesToRelationships = recordTypes.stream()
        .collect(Collectors.toMap(
            RecordTypeUniqueIdentifier::getUuid,
            adsJoinIndicesHelper::getRelationshipsQualifiedForJoinIndices
        ));

    // Each RelationshipInfoWrapper carries the uuid of the record type the relationship belongs to
    return recordTypesToRelationships.entrySet().stream()
        .map(entry -> entry.getValue().stream()
          .map(relationship -> new RelationshipInfoWrapper(entry.getKey(), relationship))
          .collect(Collectors.toList())
        )
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  /**
   * Yields two names per relationship, source then target. Duplicates stay when relationships
   * share a field.
   */
  private List<String> getAttrNamesForRelationships(List<RelationshipInfoWrapper> relationshipInfos) {
    return relationshipInfos.stream()
        .map(info -> Arrays.asList(info.getSourceAttrQualifiedName(), info.getTargetAttrQualifiedName()))
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  // creates a missing join index on ADS and also marks the join index of the relationship as used.
  private void createIndexIfMissing(
      Map<String, Boolean> persistedAdsJoinIndicesMap,
      RelationshipInfoWrapper relationshipInfo
  ) {
    try {
      Long sourceAttrAdsId = relationshipInfo.getSourceAttrAdsId();
      Long targetAttrAdsId = relationshipInfo.getTargetAttrAdsId();

      // If any of the attributes in the relationship or one of their peers has multiple values, the ADS map returned
      // will not have the attribute name mapped to an ID. In this case we will skip creating a join index.
      if (sourceAttrAdsId == null || targetAttrAdsId == null) {
        return;
      }

      String key = joinIndexMapKey(sourceAttrAdsId, targetAttrAdsId);
      // null means no index is persisted for this pair. false means it is persisted but not yet
      // claimed by a relationship.
      Boolean isIndexUsed = persistedAdsJoinIndicesMap.get(key);

      if (isIndexUsed == null) {
        Long[] joinFieldAttributeArray = {sourceAttrAdsId, targetAttrAdsId};
        // Create missing join index on ADS
        adsJoinIndicesHelper.writeJoinIndex(joinFieldAttributeArray, relationshipInfo.getRecordTypeUuid());
      }

      // Maps the joinIndexName to true, to mark the relationship as used.
      persistedAdsJoinIndicesMap.put(key, true);
    } catch (Exception e) {
      // A failure for one relationship is logged so the remaining relationships are still
      // processed. In that case the key stays unmarked.
      LOG.warn(
          String.format("Error while creating index for record type relationship from field {%s} to field {%s}",
              relationshipInfo.getSourceFieldUuid(), relationshipInfo.getTargetFieldUuid()),
          e);
    }
  }

  private void removeUnusedIndices(DataClient dataClient, Map<String, Boolean> persistedAdsJoinIndicesMap) {
    // Each still-unused key is split back into its two ids, smaller first, so "3:7" becomes [3,
    // 7]. One remove function is built per index.
    List<Object> removeWriteFunctionsForUnusedIndices = persistedAdsJoinIndicesMap.entrySet().stream()
        .filter(es -> !es.getValue())
        .map(es -> Stream.of(es.getKey().split(":"))
            .map(Long::valueOf)
            .toArray(Long[]::new))
        .map(arr -> adsJoinIndicesHelper.getAdsJoinRemoveWriteFunction(arr))
        .collect(Collectors.toList());

    // All removals go out in a single write. No write is issued when nothing is unused.
    if (!removeWriteFunctionsForUnusedIndices.isEmpty()) {
      // Remove unused join indices from ADS.
      dataClient.write(removeWriteFunctionsForUnusedIndices);
    }
  }
}
