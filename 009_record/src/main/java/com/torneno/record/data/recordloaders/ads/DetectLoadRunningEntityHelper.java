/*
 * Replaces a replica's detect-load-running entity by deleting the current one, if any, and writing
 * a new row whose detect-load-running flag is true. makeUpdatesForSignalPhaseChange builds that
 * update list, and deleteAndRecreateDetectLoadRunningEntity sends it through the DataClient in one
 * write call. getDetectLoadRunningEntityIdUuidFromTx then reads the stored id and uuid of the new
 * row from the TxResult, using the shared negative placeholder id. Callers that write the updates
 * themselves must pass their own TxResult to that method to learn the new entity.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.DataClient;
import com.appian.data.client.TxResult;
import com.appian.data.client.Write;
import com.torneno.ads.core.schema.AdsUuidSupplier;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.metrics.RecordReplicaLoadMetricTimer;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replicaupdate.generated._DetectLoadRunning;
import com.torneno.record.service.ReplicaMetadataService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetectLoadRunningEntityHelper {

  /**
   * The new row is written with this id, and the TxResult maps it to the stored id and uuid, so
   * the row builder and the read-back method must use the same value.
   */
  static final long DETECT_LOAD_RUNNING_ENTITY_NEGATIVE_ID = -20L;

  private final ReplicaMetadataService replicaMetadataService;
  private final DataClient dataClient;
  private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
  private final AdsUuidSupplier adsUuidSupplier;

  public DetectLoadRunningEntityHelper(DataClient dataClient, ReplicaMetadataService replicaMetadataService,
      RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
    this(dataClient, replicaMetadataService, recordReplicaLoadMetricsLogger, new AdsUuidSupplier());
  }

  @VisibleForTesting
  DetectLoadRunningEntityHelper(DataClient dataClient, ReplicaMetadataService replicaMetadataService,
      RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger, AdsUuidSupplier adsUuidSupplier) {
    this.dataClient = dataClient;
    this.replicaMetadataService = replicaMetadataService;
    this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
    this.adsUuidSupplier = adsUuidSupplier;
  }

  public List<Object> makeUpdatesForSignalPhaseChange(ReadOnlyReplicaMetadata replicaMetadata) {
    List<Object> updates = new ArrayList<>();

    // Delete existing entity
    String detectLoadRunningEntityUuid = replicaMetadata.getDetectLoadRunningEntityUuid();
    // With no uuid recorded there is nothing to delete and only the insert is sent; otherwise the
    // delete precedes the insert in the same list.
    if (detectLoadRunningEntityUuid != null) {
      Write.Function deleteRequest = Write.Function.delete(detectLoadRunningEntityUuid);
      updates.add(deleteRequest);
    }

    // Recreate the entity with DetectLoadRunning set to true
    updates.add(newDetectLoadRunningRowWithGeneratedUuid());

    return updates;
  }

  public IdAndUuid getDetectLoadRunningEntityIdUuidFromTx(TxResult txResult) {
    Long detectLoadRunningEntityId = txResult.getResolvedId(DETECT_LOAD_RUNNING_ENTITY_NEGATIVE_ID);
    String detectLoadRunningEntityUuid = txResult.getResolvedUuid(DETECT_LOAD_RUNNING_ENTITY_NEGATIVE_ID);
    return new IdAndUuid(detectLoadRunningEntityId, detectLoadRunningEntityUuid);
  }

  /**
   * Loads the metadata by record type uuid and passes no timer, so no out-of-sync timer is
   * started.
   */
  public IdAndUuid deleteAndRecreateDetectLoadRunningEntity(String recordTypeUuid) {
    ReadOnlyReplicaMetadata replicaMetadata = replicaMetadataService.getReplicaMetadata(recordTypeUuid);
    return deleteAndRecreateDetectLoadRunningEntity(replicaMetadata, /*metricTimer=*/ null);
  }

  public IdAndUuid deleteAndRecreateDetectLoadRunningEntity(ReadOnlyReplicaMetadata replicaMetadata,
      RecordReplicaLoadMetricTimer metricTimer) {
    List<Object> updates = makeUpdatesForSignalPhaseChange(replicaMetadata);
    TxResult txResult = dataClient.write(updates);
    // The out-of-sync timer starts only after the write call has returned.
    if (metricTimer != null) {
      recordReplicaLoadMetricsLogger.startMetadataOutOfSyncTimer(metricTimer);
    }
    return getDetectLoadRunningEntityIdUuidFromTx(txResult);
  }

  /**
   * A uuid is drawn from the supplier on every call, so each recreated row gets a new one;
   * ImmutableMap.of rejects null values, so a null uuid fails here.
   */
  private Map<String, Object> newDetectLoadRunningRowWithGeneratedUuid() {
    return ImmutableMap.of("id", DETECT_LOAD_RUNNING_ENTITY_NEGATIVE_ID, "uuid",
        adsUuidSupplier.get(), _DetectLoadRunning.DETECT_LOAD_RUNNING.getValue(), true);
  }

}
