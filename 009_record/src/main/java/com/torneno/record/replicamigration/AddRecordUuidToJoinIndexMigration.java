/*
 * Tags existing join indices in the data store with the uuid of the record type that owns their
 * relationship. run loads every untagged join index into one map from id to left and right
 * attribute ids, then walks each record type that has relationships. For each qualified
 * relationship, the source and target attribute names are resolved to ids and matched against the
 * map. The matching index is then tagged on the given branch. A failure for one record type is
 * logged, and the remaining record types still run.
 */
package com.torneno.record.replicamigration;

import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.migration.AdsMigration;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.service.RecordRelationshipLookup;
import com.torneno.record.replica.RecordReplicaSystemAttributes;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.quartz.AdsJoinIndicesHelper;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * ADS Migration for adding record type to join indices for all the existing relationships in a
 * user's environment.
 */
public class AddRecordUuidToJoinIndexMigration extends AdsMigration {

  private static final Logger LOG = Logger.getLogger(AddRecordUuidToJoinIndexMigration.class);
  /**
   * Supplies the paged join index query, the qualified relationships, the name-to-id lookup and
   * the tagging write.
   */
  private final AdsJoinIndicesHelper adsJoinIndicesHelper;
  private final RecordRelationshipLookup recordRelationshipLookup;
  private final ReplicatedRecordTypeLookup recordTypeLookup;

  public AddRecordUuidToJoinIndexMigration(
      AdsJoinIndicesHelper adsJoinIndicesHelper,
      RecordRelationshipLookup recordRelationshipLookup,
      ReplicatedRecordTypeLookup recordTypeLookup) {
    super("Adds record type uuid attribute to all records-related join indices in ADS");
    this.adsJoinIndicesHelper = adsJoinIndicesHelper;
    this.recordRelationshipLookup = recordRelationshipLookup;
    this.recordTypeLookup = recordTypeLookup;
  }

  @Override
  public void run(final DataClient client, final long branchId) {
    //Create this as a map from the query so we don't make a query for every record type
    final Map<Long, Long[]> allJoinIndices = getAllJoinIndices();

    // Get the ids of all the record types that have relationships applied so that we don't have
    // to comb through the full set of record types.
    final List<Long> recordTypeIds = recordRelationshipLookup.getIdsOfRecordTypesWithRelationships();
    // Every record type reuses the same map, which is not updated as indices are tagged.
    recordTypeIds.forEach(id -> tagJoinIndicesForRecordType(id, allJoinIndices, branchId));
  }

  /**
   * Gets all the JoinIndex results and filters out any that have already been tagged so we do not
   * overwrite
   *
   * @return a Map of JoinIndexIds -> [joinIdxAttrLeftId, joinIdxAttrRightId]
   */
  private Map<Long, Long[]> getAllJoinIndices() {
    // Projects both attribute ids, the index id and the record type attribute, so that untagged
    // rows can be filtered out.
    final Query query = Query.searchSpace("JoinIndex")
        .project("joinIdxAttrLeft")
        .project("joinIdxAttrRight")
        .project("id")
        .project(RecordReplicaSystemAttributes.RECORD_TYPE.getUuid())
        .limit(1000);

    final List<Map<String, Object>> allJoinIndices = adsJoinIndicesHelper.joinIndicesPagingQuery(query);
    // Rows whose record type value is null or empty are kept, and rows already tagged are dropped
    // so they are not overwritten. Collectors.toMap throws IllegalStateException if two rows share
    // an id.
    return allJoinIndices
        .stream()
        .filter(index -> Strings.isNullOrEmpty((String)index.get(RecordReplicaSystemAttributes.RECORD_TYPE.getUuid())))
        .collect(
            Collectors.toMap(
                m -> (Long)m.get("id"),
                m -> new Long[]{
                    (Long)m.get("joinIdxAttrLeft"),
                    (Long)m.get("joinIdxAttrRight")
                }
            )
        );
  }

  private void tagJoinIndicesForRecordType(
      final Long recordTypeId, final Map<Long, Long[]> joinIndices, final long branchId) {
    // Any exception for this record type, including one from a lookup or a write, is logged with
    // its id and swallowed, so the loop in run goes on.
    try {
      final SupportsReadOnlyReplicatedRecordType recordType = recordTypeLookup.getById_readOnly(
          recordTypeId);

      final List<ReadOnlyRecordRelationship> relationshipsQualifiedForJoinIndices =
          adsJoinIndicesHelper
              .getRelationshipsQualifiedForJoinIndices(recordType);

      relationshipsQualifiedForJoinIndices.forEach(
          rel -> tagJoinIndexForRelationship(recordType, rel, joinIndices, branchId)
      );
    } catch (Exception e) {
      LOG.warn(
          String.format("Error updating record type attribute on join indices for record type [id: %d]",
              recordTypeId),
          e);
    }
  }

  private void tagJoinIndexForRelationship(
      final SupportsReadOnlyReplicatedRecordType recordType,
      final ReadOnlyRecordRelationship relationship,
      final Map<Long, Long[]> joinIndices,
      final long branchId){
    // Each name is qualified by its own record type uuid: the source uses this record type, and
    // the target uses the relationship's target type.
    final String sourceAttrName = SyncSchemaHelper.qualifiedAdsAttributeName(
        recordType.getUuid(), relationship.getSourceRecordTypeFieldUuid());
    final String targetAttrName = SyncSchemaHelper.qualifiedAdsAttributeName(
        relationship.getTargetRecordTypeUuid(), relationship.getTargetRecordTypeFieldUuid());

    final Map<String, Long> adsNameToUuidMap = adsJoinIndicesHelper
        .getAdsAttributeNameToIdMap(
            Arrays.asList(sourceAttrName, targetAttrName));

    // Either id is null when its name is absent from the lookup result.
    final Long sourceAttrAdsId = adsNameToUuidMap.get(sourceAttrName);
    final Long targetAttrAdsId = adsNameToUuidMap.get(targetAttrName);

    final Optional<Long> joinIndexId = getJoinIndexIdForAttributes(
        sourceAttrAdsId, targetAttrAdsId, joinIndices);
    // Nothing is written when no untagged index matches the pair.
    if (joinIndexId.isPresent()) {
      adsJoinIndicesHelper.tagJoinIndexWithRecordTypeUuid(
          recordType.getUuid(),
          ImmutableMap.of("branchId", branchId),
          joinIndexId);
    }
  }

  private Optional<Long> getJoinIndexIdForAttributes(
      final Long sourceAttrId,
      final Long targetAttrId,
      final Map<Long, Long[]> joinIndices
  ) {
    // Matching is directional: the index's left id must equal the source id and its right id the
    // target id, so a reversed pair does not match. The first match found is used.
    return joinIndices.entrySet().stream()
        .filter(joinIndex ->
            joinIndex.getValue()[0].equals(sourceAttrId) &&
                joinIndex.getValue()[1].equals(targetAttrId)
        )
        .findFirst()
        .map(joinIndex -> joinIndex.getKey());
  }
}
