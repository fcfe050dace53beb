/*
 * Builds suppliers that create one AdsWriteServiceImpl per bulk load context, all sharing the
 * retry settings. The incremental variant sends each batch as its own upsert and has nothing to
 * complete. The bulk variant stages batches through the binge-bound support and finalizes the
 * binge on complete. Both variants reduce row keys to lowercased target columns before the data
 * reaches the table.
 */
package com.torneno.record.data.write;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.write.TxData;
import com.torneno.record.data.recordloaders.RecordReplicaBulkLoadOperationSupport;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ads.RecordAdsBulkLoadOperationSupport;
import com.torneno.record.data.sourceloaders.BingeFinalizeRetryHelper;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Makes the write services of a sync: upserts straight into a table for incremental loads, or
 * rows staged in the bulk load (binge) of the operation support, which complete finalizes.
 */
public class WriteServiceFactoryImpl implements WriteServiceFactory {
  private final ReplicaLoadTargetFieldsProviderFactory targetFieldsProviderFactory;
  private final RecordDataSyncRetryConfiguration retryConfig;

  public WriteServiceFactoryImpl(ReplicaLoadTargetFieldsProviderFactory targetFieldsProviderFactory,
      RecordDataSyncRetryConfiguration retryConfig) {
    this.targetFieldsProviderFactory = targetFieldsProviderFactory;
    this.retryConfig = retryConfig;
  }

  /**
   * Each batch is one upsert transaction into the table, of the fields that the record type
   * persists to the replica (columns named by the lowercased field uuids).
   */
  @Override
  public AdsWriteServiceSupplier get(ReplicaLoadEvent replicaLoadEvent, ReplicaLoadContext replicaLoadContext,
      DataClient dataClient, TableRef tableRef) {
    return (bulkLoadContext, retryListener) -> {
      // Columns are computed on each supplier call, from the record type of that bulk load
      // context, not once per factory call.
      Set<String> columns = targetFieldsProviderFactory.getPersistedToAdsFieldProvider(bulkLoadContext.getRecordType())
          .getFields().stream()
          .map(field -> field.getUuid().toLowerCase(Locale.ROOT))
          .collect(Collectors.toSet());
      // The completion does nothing, because each batch's upsert is sent on its own and nothing is
      // staged for later.
      return new AdsWriteServiceImpl(rows -> dataClient.write(TxData.upsert(tableRef, toColumns(rows, columns))),
          () -> { }, retryListener, retryConfig);
    };
  }

  /**
   * The operation support must be the one bound to the binge ({@link RecordAdsBulkLoadOperationSupport}):
   * each batch is staged through it, and complete finalizes its binge.
   */
  @Override
  public AdsWriteServiceSupplier get(ReplicaLoadEvent replicaLoadEvent, ReplicaLoadContext replicaLoadContext,
      RecordReplicaBulkLoadOperationSupport bulkLoadOperationSupport, DataClient dataClient) {
    // Fails when the supplier is created, before any rows are read, if the support cannot stage
    // into a binge.
    if (!(bulkLoadOperationSupport instanceof RecordAdsBulkLoadOperationSupport)) {
      throw new IllegalArgumentException("Bulk loads write through a binge-bound operation support, not "
          + bulkLoadOperationSupport);
    }
    RecordAdsBulkLoadOperationSupport bulkSupport = (RecordAdsBulkLoadOperationSupport) bulkLoadOperationSupport;
    // One retry helper is shared by every write service this supplier creates.
    BingeFinalizeRetryHelper finalizeRetryHelper = new BingeFinalizeRetryHelper(retryConfig);
    return (bulkLoadContext, retryListener) -> new AdsWriteServiceImpl(
        rows -> bulkSupport.writeRecords(rows, bulkLoadContext.getRecordType().getUuid()),
        () -> bulkSupport.finalizeBulkLoad(finalizeRetryHelper), retryListener, retryConfig);
  }

  private static List<Map<String, Object>> toColumns(List<Map<String, Object>> rows, Set<String> columns) {
    // Builds a new map per row in the row's key order, leaving the caller's rows unchanged.
    return rows.stream().map(row -> {
      Map<String, Object> mapped = new LinkedHashMap<>();
      row.forEach((fieldUuid, value) -> {
        // Uses the same lowercasing as the column set, so row key "AbC" matches column "abc"; keys
        // not persisted to the replica are dropped.
        String column = fieldUuid.toLowerCase(Locale.ROOT);
        if (columns.contains(column)) {
          mapped.put(column, value);
        }
      });
      return mapped;
    }).collect(Collectors.toList());
  }
}
