/*
 * Finds, filters and writes data-store join indices that link the replicated fields of related
 * record types. A relationship qualifies when both join fields are string or integer and the
 * target's replica metadata is not reported invalid. Attribute names can be resolved to ids
 * through the attrName search space. Join indices are written with createJoinIndex on a fresh
 * branch, tagged with the source record type UUID, and merged. Reads use a cursor loop that
 * gathers every page with tracing disabled, and the data client is fetched once from the singleton
 * supplier and shared by all calls.
 */
package com.torneno.record.service.quartz;

import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.PagingQueryResult;
import com.appian.data.client.Query;
import com.appian.data.client.TraceLevel;
import com.appian.data.client.TxResult;
import com.appian.data.client.Write;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.replica.RecordReplicaSystemAttributes;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.types.ads.AttrRef;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class AdsJoinIndicesHelper {
  private static final Logger LOG = Logger.getLogger(AdsJoinIndicesHelper.class);
  /**
   * A field's type is compared against these qualified-name strings; a join field of any other
   * type makes its relationship unqualified.
   */
  private static final List<String> supportedFieldTypesForSyncJoinIndices =
      Lists.newArrayList(Type.STRING.getQNameAsString(), Type.INTEGER.getQNameAsString());
  private ReplicaMetadataService replicaMetadataService;
  private ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
  private DataClient dataClient;

  public AdsJoinIndicesHelper(
      DataClientSingletonSupplier dataClientSingletonSupplier,
      ReplicaMetadataService replicaMetadataService,
      ReplicatedRecordTypeLookup replicatedRecordTypeLookup) {
    this.dataClient = dataClientSingletonSupplier.get();
    this.replicaMetadataService = replicaMetadataService;
    this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
  }

  /**
   * The attributes array goes into the function's attrs argument as given;
   * createJoinIndexAttributeArray builds it in source, target order.
   */
  public Write.Function getAdsJoinCreateWriteFunction(Object[] attributes) {
    return Write.Function.of("createJoinIndex", ImmutableMap.of("attrs", attributes));
  }

  public Write.Function getAdsJoinRemoveWriteFunction(Object[] attributes) {
    return Write.Function.of("removeJoinIndex", ImmutableMap.of("attrs", attributes));
  }

  public String[] createJoinIndexAttributeArray(String sourceAttribute, String targetAttribute) {
    return new String[] {sourceAttribute, targetAttribute};
  }

  /**
   * Gets all the joinIndices matching the Record Type system attribute, queried in pages of 1000.
   *
   * @return List of JoinIndices represented as {@code Long[]} (length == 2)
   */
  public List<Long[]> getAllAdsRecordsJoinIndices() {
    return getAllAdsRecordsJoinIndices(1_000);
  }

  /**
   * Only join indices carrying the record type system attribute are read, which are the ones
   * writeJoinIndex tags. Each row's projected values become one array, and batchSize sets the page
   * size, not a cap on the total.
   */
  public List<Long[]> getAllAdsRecordsJoinIndices(int batchSize) {
    Query query =
        Query.searchSpace("JoinIndex")
            .filter(
                Query.Filter.isNotNull(AttrRef.of(RecordReplicaSystemAttributes.RECORD_TYPE.getUuid())))
            .project("joinIdxAttrLeft")
            .project("joinIdxAttrRight")
            .limit(batchSize);

    List<Map<String, Object>> allAdsJoinIndices = joinIndicesPagingQuery(query);

    return allAdsJoinIndices.stream()
        .map(m -> m.values().toArray(new Long[0]))
        .collect(Collectors.toList());
  }

  public List<Map<String, Object>> joinIndicesPagingQuery(Query query) {
    // A null cursor means the first request is sent unchanged; each later request carries the next
    // cursor from the previous page's info.
    String cursor = null;
    // collect the rows of every page of the query
    List<Map<String, Object>> allAdsJoinIndices = new ArrayList<>();
    while (true) {
      if (cursor != null) {
        query = query.cursor(cursor);
      }
      PagingQueryResult queryResult = dataClient.pagingQuery(query, getDisableTraceTopLevelOptions());
      List<Map<String, Object>> page = queryResult.getPage();
      allAdsJoinIndices.addAll(page);
      // Conditions to break out of the loop: query results are empty or current page matches end
      // page
      if (page.isEmpty()
          || queryResult.getPageInfo().getCurrent().equals(queryResult.getPageInfo().getEnd())) {
        return allAdsJoinIndices;
      }
      cursor = queryResult.getPageInfo().getNext();
    }
  }

  /**
   * Names with no matching row are absent from the returned map; the casts expect attrName to hold
   * a String and id a Long.
   */
  public Map<String, Long> getAdsAttributeNameToIdMap(List<String> attributeNames) {
    Query query =
        Query.searchSpace("attrName")
            .project("id")
            .project("attrName")
            .filter(Query.Filter.in(AttrRef.of("attrName"), attributeNames));
    List<Map<String, Object>> attrsMatchingUuids =
        dataClient.query(query, getDisableTraceTopLevelOptions());

    Map<String, Long> adsAttributeUuidToIdMap = new HashMap<>();

    for (Map<String, Object> map : attrsMatchingUuids) {
      adsAttributeUuidToIdMap.put((String) map.get("attrName"), (Long) map.get("id"));
    }

    return adsAttributeUuidToIdMap;
  }

  public List<ReadOnlyRecordRelationship> getRelationshipsQualifiedForJoinIndices(
      SupportsReadOnlyReplicatedRecordType recordType) {

    return getRelationshipsQualifiedForJoinIndices(
        recordType.getRecordRelationshipCfgsReadOnly(), Optional.of(recordType));
  }

  public List<ReadOnlyRecordRelationship> getRelationshipsQualifiedForJoinIndices(
      List<ReadOnlyRecordRelationship> relationships) {

    return getRelationshipsQualifiedForJoinIndices(relationships, Optional.empty());
  }

  public List<ReadOnlyRecordRelationship> getRelationshipsQualifiedForJoinIndices(
      List<ReadOnlyRecordRelationship> relationships,
      Optional<SupportsReadOnlyReplicatedRecordType> sourceRecordTypeOpt) {

    // keep track of current valid targets to filter relationships with invalid replicas
    Set<String> currentValidRecordTypeUuids = new HashSet<>();

    List<ReadOnlyRecordRelationship> relationshipsWithSupportedJoinFieldType =
        relationships.stream()
            .filter(
                recordRelationship -> {
                  SupportsReadOnlyReplicatedRecordType sourceRecordType;
                  SupportsReadOnlyReplicatedRecordType targetRecordType;
                  // When no source type is given, it is looked up by the relationship's source id.
                  // Any lookup exception drops the relationship and is logged at debug level only.
                  try {
                    sourceRecordType =
                        sourceRecordTypeOpt.isPresent()
                            ? sourceRecordTypeOpt.get()
                            : replicatedRecordTypeLookup.getById_readOnly(
                                recordRelationship.getSourceRecordTypeId());
                    targetRecordType =
                        replicatedRecordTypeLookup.getByUuid_readOnly(
                            recordRelationship.getTargetRecordTypeUuid());
                  } catch (Exception e) {
                    LOG.debug(
                        String.format(
                            "Error fetching source or target record type while "
                                + "determining whether join index should be created for relationship"
                                + " [uuid: %s]",
                            recordRelationship.getUuid()),
                        e);
                    return false;
                  }
                  if (joinFieldHasSupportedIndexType(
                          sourceRecordType.getRecordFieldsReadOnly(),
                          recordRelationship.getSourceRecordTypeFieldUuid())
                      && joinFieldHasSupportedIndexType(
                          targetRecordType.getRecordFieldsReadOnly(),
                          recordRelationship.getTargetRecordTypeFieldUuid())) {
                    // Only targets of relationships that pass the field type check are recorded,
                    // so replica validity is checked just for those targets.
                    currentValidRecordTypeUuids.add(targetRecordType.getUuid());
                    return true;
                  }
                  return false;
                })
            .collect(Collectors.toList());

    List<ReadOnlyReplicaMetadata> replicaMetadatas =
        replicaMetadataService.getReplicaMetadata(currentValidRecordTypeUuids);

    // Relationships whose target UUID is in this list are removed. For example, if targets X and Y
    // passed the type check but Y's replica is invalid, only the relationships to X are returned.
    List<String> recordTypeUuidsWithInvalidReplicas =
        replicaMetadataService.getInvalidReplicasFromAds(replicaMetadatas).stream()
            .map(ReadOnlyReplicaMetadata::getRecordTypeUuid)
            .collect(Collectors.toList());

    return relationshipsWithSupportedJoinFieldType.stream()
        .filter(
            recordRelationship ->
                !recordTypeUuidsWithInvalidReplicas.contains(
                    recordRelationship.getTargetRecordTypeUuid()))
        .collect(Collectors.toList());
  }

  /**
   * Create a join index between the given attributes on a new branch and tag it with the UUID of
   * the source record type, then merge the branch.
   *
   * @param joinFieldAttributeArray array of source and target attributes for the join index in ADS
   *     world
   * @param sourceRecordTypeUuid UUID of the source record type; if null the join index is not
   *     tagged
   * @return resolved ID of the join index
   */
  public Optional<Long> writeJoinIndex(Object[] joinFieldAttributeArray, String sourceRecordTypeUuid) {
    // The create and the tag writes both use this branch id, so mergeBranch at the end merges them
    // together.
    long branchId = dataClient.createBranch();
    ImmutableMap<String, Object> options = ImmutableMap.of("branchId", branchId);

    TxResult txResult =
        dataClient.write(
            Collections.singletonList(getAdsJoinCreateWriteFunction(joinFieldAttributeArray)),
            options);

    Optional<Long> resolvedJoinIndexId = getResolvedJoinIndexId(txResult);

    // Tagging is skipped when no id was resolved or no source UUID was given, but the branch is
    // merged either way.
    if (resolvedJoinIndexId.isPresent() && sourceRecordTypeUuid != null) {
      tagJoinIndexWithRecordTypeUuid(sourceRecordTypeUuid, options, resolvedJoinIndexId);
    }

    dataClient.mergeBranch(branchId);

    return resolvedJoinIndexId;
  }

  /**
   * resolvedJoinIndexId must be present, because its value is read without a check. The write
   * updates that row by id and sets the record type system attribute to the source UUID.
   */
  public void tagJoinIndexWithRecordTypeUuid(String sourceRecordTypeUuid, ImmutableMap<String, Object> options, Optional<Long> resolvedJoinIndexId) {
    Write recordTypeUuidTag =
        Write.of()
            .add(
                Write.Row.updateBy(resolvedJoinIndexId.get()) // join index ID
                    .add(
                        RecordReplicaSystemAttributes.RECORD_TYPE.getUuid(),
                        sourceRecordTypeUuid));

    dataClient.write(recordTypeUuidTag, options);
  }

  private Optional<Long> getResolvedJoinIndexId(TxResult txResult) {
    // A null transaction id is treated as a write that resolved nothing.
    if (txResult.getTxId() == null) {
      return Optional.empty();
    }
    // The resolved ids may include the transaction id itself, so it is filtered out. For example,
    // resolvedIds [500, 42] with txId 500 gives 42, and a list holding only 500 gives empty.
    List<Long> resolvedIds = (List<Long>) txResult.get("resolvedIds");

    return resolvedIds.stream()
        .filter(resolvedId -> !resolvedId.equals(txResult.getTxId()))
        .findFirst();
  }

  private boolean joinFieldHasSupportedIndexType(
      ImmutableList<ReadOnlyRecordSourceField> recordFields, String joinFieldUuid) {
    // Fields are matched by UUID; a UUID not found among the fields returns false, the same as a
    // type outside the supported list.
    Optional<ReadOnlyRecordSourceField> joinField =
        recordFields.stream().filter(field -> joinFieldUuid.equals(field.getUuid())).findFirst();

    return joinField.isPresent()
        && supportedFieldTypesForSyncJoinIndices.contains(joinField.get().getType());
  }

  /**
   * A new mutable map is built on each call, holding only the traceLevel option set to disabled.
   */
  private Map<String, Object> getDisableTraceTopLevelOptions() {
    Map<String, Object> topLevelOptions = new HashMap<>();
    topLevelOptions.put("traceLevel", TraceLevel.DISABLED);
    return topLevelOptions;
  }
}
