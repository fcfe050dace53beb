/*
 * Decides whether a sync may load its next rows: it estimates how many rows remain, then asks the
 * data client whether the record type's shadow table can take that many, and returns the client's
 * answer unchanged.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.DataClient;
import com.appian.data.client.ShouldLoadResult;
import com.appian.data.client.api.TableRef;
import com.torneno.record.data.recordloaders.SyncDiskSpaceChecker;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public class AdsSyncDiskSpaceChecker implements SyncDiskSpaceChecker {
  private final DataClient dataClient;

  public AdsSyncDiskSpaceChecker(DataClient dataClient) {
    this.dataClient = dataClient;
  }

  @Override
  public boolean canProceed(
      SupportsReadOnlyReplicatedRecordType recordType, int totalRows, int rowsLoaded, int batchSize) {
    int remainingRowsToLoad = deriveRowsPending(totalRows, rowsLoaded, batchSize);

    String recordTypeUuid = recordType.getUuid();
    TableRef tableRef = AdsSyncTableRefs.getShadowTableRefForRecordType(recordTypeUuid);

    ShouldLoadResult result = dataClient.shouldLoad(tableRef, remainingRowsToLoad);
    return result.shouldLoad();
  }

  private int deriveRowsPending(int totalRows, int rowsLoaded, int batchSize) {
    // A total of Integer.MIN_VALUE is not subtracted from; one batch is requested instead.
    if (totalRows == Integer.MIN_VALUE) {
      return batchSize;
    }

    int remainingRowsToLoad = totalRows - rowsLoaded;

    // When rows loaded meets or passes the total (for example total 100, loaded 120, giving -20),
    // the estimate falls back to batchSize rather than zero or a negative count.
    if (remainingRowsToLoad <= 0) {
      remainingRowsToLoad = batchSize;
    }

    return remainingRowsToLoad;
  }

}
