/*
 * Fills in missing viewName and attrName values for replica views and attributes. setup does every
 * read through a query-only client and stores the resulting writes in migrationWriteData. run only
 * replays those writes with the branch id as a top-level option, so setup must come first or run
 * writes nothing. Items that already carry a non-empty name are skipped, so repeating the
 * migration touches only what is still unnamed. View names share one write, while attribute names
 * are split into writes of at most maxRowsPerWrite rows.
 */
package com.torneno.record.replicamigration;

import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.QueryOnlyDataClient;
import com.appian.data.client.Write;
import com.appian.data.migration.AdsMigration;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.types.ads.AttrRef;
import com.torneno.types.ads.ViewRef;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This migration fills all missing attrNames and viewNames for all actively replicating schema
 * objects so views and attributes may be referenced by a stable name.
 */
class AddRecordNamesToAdsMigration extends AdsMigration {

  /**
   * Used as the field part when naming the isLive attribute of each record type.
   */
  private static final String IS_LIVE_SUFFIX = "_isLive";
  /**
   * An AdsUserInputException with this code is swallowed while the writes are prepared, and
   * whatever was gathered before it is still returned.
   */
  private static final String DUPLICATE_VIEW_NAME_ERROR_CODE = "APNX-3-1000-03E";

  /**
   * RecordsReplicaSchema passes this row cap to both naming migrations it builds.
   */
  static int DEFAULT_MAX_ROWS_PER_WRITE = 900;

  private final ReplicatedRecordTypeLookup recordTypeLookup;
  private final ReplicaMetadataService replicaMetadataService;
  private final int maxRowsPerWrite;
  /**
   * Written by setup and read by run; it stays an empty list until setup runs.
   */
  private List<Write> migrationWriteData;

  AddRecordNamesToAdsMigration(
      ReplicatedRecordTypeLookup recordTypeLookup,
      ReplicaMetadataService replicaMetadataService,
      int maxRowsPerWrite
  ) {
    super("Adds stable attrNames and viewName for all synced records");
    this.recordTypeLookup = recordTypeLookup;
    this.replicaMetadataService = replicaMetadataService;
    this.maxRowsPerWrite = maxRowsPerWrite;
    this.migrationWriteData = new ArrayList<>();
  }

  @Override
  public void setup(QueryOnlyDataClient client) {
    // all reads are done up front here so that run() only performs the writes
    this.migrationWriteData = getMigrationWrites(client);
  }

  @Override
  public void run(DataClient dataClient, long branchId) {
    try (CloseableSpan span = TracingHelper.createCloseableSpan("runAttrViewNameMigration")) {
      Map<String, Object> topLevelOptions = ImmutableMap.of("branchId", branchId);
      // Writes are sent one at a time, and the view write, when present, is first in the list.
      migrationWriteData.forEach(write -> dataClient.write(write, topLevelOptions));
    }
  }

  private List<Write> getMigrationWrites(QueryOnlyDataClient dataClient) {
    try (CloseableSpan span = TracingHelper.createCloseableSpan("getMigrationWrites")) {
      List<Write> writes = new ArrayList<>();
      List<SupportsReadOnlyReplicatedRecordType> recordTypes = recordTypeLookup
          .getAllReplicaEnabled();
      try {

        // view viewNames go into a single write; attribute updates are batched afterwards.
        Write viewWrite = Write.of();
        // Views that already have a non-empty viewName are left out of the view write.
        Set<String> viewUuidsWithViewNames = getAllSchemaUuidsWithNames(dataClient,
            "View",
            "viewName");
        for (SupportsReadOnlyReplicatedRecordType recordType : recordTypes) {
          ReadOnlyReplicaMetadata replicaMetadata = replicaMetadataService
              .getReplicaMetadata(recordType.getUuid());
          // Record types without replica metadata, or with an empty view uuid, get no view row.
          if (replicaMetadata != null) {
            String replicaViewUuid = replicaMetadata.getReplicaViewUuid();
            if (StringUtils.isNotEmpty(replicaViewUuid) && !viewUuidsWithViewNames.contains(
                replicaViewUuid)) {
              Write.Row row = Write.Row.upsertBy(replicaViewUuid).add(
                  "viewName",
                  SyncSchemaHelper.qualifiedAdsViewName(recordType.getUuid()));
              viewWrite.add(row);
            }
          }
        }
        if (!viewWrite.isEmpty()) {
          writes.add(viewWrite);
        }

        // attribute attrNames.  Batch into queries of max size maxRowsPerWrite.
        Set<String> attrUuidsWithAttrNames = getAllSchemaUuidsWithNames(dataClient,
            "Attribute",
            "attrName");
        Map<String, String> replicaAttrUuidToAttrNameMap = generateReplicaAttrUuidToAttrNameMap(
            recordTypes,
            replicaMetadataService);
        // Batch numbers start at 1 and advance once the current batch holds maxRowsPerWrite rows.
        // A batch map is created only when an entry lands in it. Example with a cap of 900 and
        // 2,000 unnamed attributes: batches 1 and 2 take 900 each and batch 3 takes 200, giving
        // three writes. With exactly 1,800 the counter reaches 3, but no empty batch 3 is made.
        Map<Integer, Map<String, String>> batchMap = new HashMap<>();
        int currentBatch = 1;
        for (Map.Entry<String, String> entry : replicaAttrUuidToAttrNameMap.entrySet()) {
          if (!attrUuidsWithAttrNames.contains(entry.getKey())) {
            batchMap.computeIfAbsent(currentBatch, key -> new HashMap<>());
            batchMap.get(currentBatch).put(entry.getKey(), entry.getValue());
            if (batchMap.get(currentBatch).size() >= maxRowsPerWrite) {
              currentBatch++;
            }
          }
        }
        for (Map.Entry<Integer, Map<String, String>> batch : batchMap.entrySet()) {
          Write attrWrite = Write.of();
          Map<String, String> batchItems = batch.getValue();
          for (Map.Entry<String, String> entry : batchItems.entrySet()) {
            attrWrite.add(
                Write.Row.upsertBy(entry.getKey())
                    .add("attrName", entry.getValue()));
          }
          writes.add(attrWrite);
        }
      } catch (AdsUserInputException inputException) {
        // duplicate view name errors are swallowed; any other input error is rethrown
        if (!DUPLICATE_VIEW_NAME_ERROR_CODE.equals(inputException.getCode())) {
          throw inputException;
        }
      }
      // After a swallowed duplicate-name error, this holds only the writes added before the
      // failure, which may be none.
      return writes;
    }
  }

  /*
   * Helper method to generate a map of current ADS uuid -> ADS attr name as stored in the
   * record replica metadata.
   */
  static Map<String, String> generateReplicaAttrUuidToAttrNameMap(
      List<? extends SupportsReadOnlyReplicatedRecordType> recordTypes,
      ReplicaMetadataService replicaMetadataService) {
    // The map is keyed by ADS uuid, so if two record types list the same ADS uuid, the later
    // type's name wins.
    Map<String, String> adsUuidToGeneratedAttrNameMap = new HashMap<>();
    for (SupportsReadOnlyReplicatedRecordType recordType : recordTypes) {
      String recordTypeUuid = recordType.getUuid();
      ReadOnlyReplicaMetadata replicaMetadata = replicaMetadataService
          .getReplicaMetadata(recordTypeUuid);
      if (replicaMetadata == null) {
        continue;
      }
      ReadOnlyRecordReplicaAttributesMetadata attributesMetadata = replicaMetadata
          .getAttributesMetadataAsPojoReadOnly();
      if (attributesMetadata == null) {
        continue;
      }

      // record field uuid -> ADS attribute uuid mapping from the replica metadata
      ImmutableMap<String, String> recordFieldUuidToAdsUuidMap = attributesMetadata
          .getRecordFieldUuidToAdsUuidMap();
      // The metadata map is reversed here. Its value, the ADS uuid, becomes the key, and the name
      // is qualified by the record type uuid and the record field uuid.
      for (Map.Entry<String, String> entry : recordFieldUuidToAdsUuidMap.entrySet()) {
        adsUuidToGeneratedAttrNameMap
            .put(entry.getValue(),
                SyncSchemaHelper.qualifiedAdsAttributeName(recordTypeUuid, entry.getKey()));
      }

      // add special isLive row if it exists.
      String isLiveAdsAttributeUuid = attributesMetadata.getIsLiveAdsAttributeUuid();
      // The isLive attribute is named with IS_LIVE_SUFFIX in place of a field uuid.
      if (isLiveAdsAttributeUuid != null) {
        adsUuidToGeneratedAttrNameMap
            .put(isLiveAdsAttributeUuid,
                SyncSchemaHelper.qualifiedAdsAttributeName(recordTypeUuid, IS_LIVE_SUFFIX));
      }
    }
    return adsUuidToGeneratedAttrNameMap;
  }

  private static Set<String> getAllSchemaUuidsWithNames(
      QueryOnlyDataClient dataClient, String view, String nameAttr) {
    // Finds rows in the given view whose name attribute is not the empty string and collects their
    // uuid column into a set, which drops duplicates.
    Query adsQuery = Query
        .searchSpace(ViewRef.of(view))
        .filter(Query.Filter.ne(AttrRef.of(nameAttr), ""))
        .project("uuid");
    List<Map<String, Object>> queryResult = dataClient.query(adsQuery);
    return queryResult
        .stream()
        .map(row -> (String) row.get("uuid"))
        .collect(Collectors.toSet());
  }
}
