/*
 * Reads and builds writes for a per-record-type table of primary keys requiring sync, where each
 * row holds one key under the "primary_key" column. All three public methods resolve the same
 * table from the record type UUID. read runs its query at once, while makeUpsertForPks and
 * makeDeleteForPks only build TxData for the caller to commit.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.record.data.recordloaders.SyncedPrimaryKeysHelper;
import com.torneno.record.sources.schema.SyncConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AdsSyncedPrimaryKeysHelper implements SyncedPrimaryKeysHelper {
  public static final String UPDATED_PK_COLUMN = "primary_key";
  private final DataClient dataClient;
  private final SyncConfig syncConfig;

  public AdsSyncedPrimaryKeysHelper(DataClient dataClient, SyncConfig syncConfig) {
    this.dataClient = dataClient;
    this.syncConfig = syncConfig;
  }

  /**
   * At most the configured batch size of keys comes back per call, so callers call again until the
   * set is empty; duplicate values collapse into one set entry.
   */
  public Set<Object> read(String recordTypeUuid) {
    TableRef tableRef = AdsSyncTableRefs.getPrimaryKeysRequiringSyncTableRefForRecordType(recordTypeUuid);
    int batchSize = syncConfig.getSyncedPrimaryKeysBatchSize();
    Query query = Query.target(tableRef)
        .project(UPDATED_PK_COLUMN)
        .limit(batchSize);

    List<Map<String, Object>> pksRequiringSync = dataClient.query(query).execute();
    return pksRequiringSync.stream()
        .map(obj -> obj.get(UPDATED_PK_COLUMN))
        .collect(Collectors.toSet());
  }

  public TxData makeUpsertForPks(String recordTypeUuid, Set<Object> pksRequiringSync) {
    TableRef tableRef = AdsSyncTableRefs.getPrimaryKeysRequiringSyncTableRefForRecordType(recordTypeUuid);
    List<Map<String, Object>> pksRequiringSyncList = createListFromValues(pksRequiringSync);
    return TxData.upsert(tableRef, pksRequiringSyncList);

  }

  public TxData makeDeleteForPks(String recordTypeUuid, Set<Object> pksToBeDeleted) {
    TableRef tableRef = AdsSyncTableRefs.getPrimaryKeysRequiringSyncTableRefForRecordType(recordTypeUuid);
    List<Map<String, Object>> pksToBeDeletedList = createListFromValues(pksToBeDeleted);
    return TxData.delete(tableRef, pksToBeDeletedList);
  }

  private static List<Map<String, Object>> createListFromValues(Set<Object> pkValues) {
    // Each key becomes a one-entry row map keyed by the column name; Map.of throws
    // NullPointerException on a null key value.
    return pkValues.stream().map(pkValue -> Map.of(UPDATED_PK_COLUMN, pkValue)).toList();
  }
}
