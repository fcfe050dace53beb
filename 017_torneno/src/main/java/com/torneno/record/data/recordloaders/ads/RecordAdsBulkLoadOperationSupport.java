/*
 * Wraps a plain load operation support. Conversion and close calls go straight to the wrapped
 * support, while writes become binge upserts into a table chosen once at construction.
 * writeRecords blocks until each upsert is staged. finalizeBulkLoad ends the binge and returns its
 * result, so it comes after all writes. The column set drives both row filtering and
 * attributeExists, so a field outside the provider is dropped on write and reported as absent.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.api.TableRef;
import com.appian.data.client.binge.api.BingeOperation;
import com.appian.data.client.binge.api.BingeResult;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.recordloaders.RecordReplicaBulkLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.sourceloaders.BingeFinalizeRetryHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.IdAndJoinFieldProvider;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * The operation support of one bulk (binge) load. It converts source batches as the plain support
 * it wraps does, and stages the converted rows in the binge as upserts into the table that the
 * binge loads: the record type's intermediate sync filter table when the load reads only the id
 * and join fields ({@link IdAndJoinFieldProvider}), its shadow table otherwise. Columns are the
 * lowercased uuids of the target fields, as the tables are created; other values are left out.
 * The rows land in the table when the binge is finalized.
 */
public class RecordAdsBulkLoadOperationSupport implements RecordReplicaBulkLoadOperationSupport {
  /**
   * Receives every conversion call and is the only thing close closes; the binge operation is not
   * closed here.
   */
  private final RecordReplicaLoadOperationSupport conversions;
  private final BingeOperation bingeOperation;
  private final TableRef tableRef;
  private final Set<String> columns;

  public RecordAdsBulkLoadOperationSupport(RecordReplicaLoadOperationSupport conversions,
      BingeOperation bingeOperation, SupportsReadOnlyReplicatedRecordType recordType,
      ReplicaLoadTargetFieldsProvider targetFieldsProvider) {
    this.conversions = conversions;
    this.bingeOperation = bingeOperation;
    // Checked by runtime type, so any subclass of IdAndJoinFieldProvider also sends rows to the
    // intermediate sync filter table.
    this.tableRef = targetFieldsProvider instanceof IdAndJoinFieldProvider
        ? AdsSyncTableRefs.getIntermediateSyncFilterTableFor(recordType.getUuid())
        : AdsSyncTableRefs.getShadowTableRefForRecordType(recordType.getUuid());
    // Lowercased with Locale.ROOT so matching does not depend on the default locale; uuid "AbC"
    // becomes column "abc".
    this.columns = targetFieldsProvider.getFields().stream()
        .map(field -> column(field.getUuid()))
        .collect(Collectors.toSet());
  }

  public TableRef getTableRef() {
    return tableRef;
  }

  /** Stages upserts of the rows (keyed by record field uuid) into the binge's table. */
  @Override
  public BatchWriteResult writeRecords(List<Map<String, Object>> sourceRows, String recordTypeUuid) {
    List<Map<String, Object>> rows = sourceRows.stream()
        .map(row -> createMutationForSingleRow(row, null))
        .collect(Collectors.toList());
    try {
      // Waits for the staging future, so batches are staged one at a time in call order and a
      // failed upsert surfaces here.
      bingeOperation.upsert(tableRef, rows).get();
    } catch (InterruptedException e) {
      // Restores the interrupt flag before converting to an unchecked exception, so callers can
      // still see the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while staging rows in binge " + bingeOperation.getId(), e);
    } catch (ExecutionException e) {
      // A runtime cause such as an AdsException is rethrown as is, which lets AdsWriteServiceImpl
      // decide on retries by its type; checked causes are wrapped.
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
          : new IllegalStateException(e.getCause());
    }
    return BatchWriteResult.builder(rows.size()).build();
  }

  /**
   * Writes everything staged in the binge to its table and ends the binge. Getting the result is
   * retried as the retry helper says when it fails.
   */
  public BingeResult finalizeBulkLoad(BingeFinalizeRetryHelper retryHelper) throws InterruptedException {
    // finalizeBinge is called once; retries only wait again on this same future through
    // result::get and never start a second finalize.
    Future<BingeResult> result = bingeOperation.finalizeBinge();
    try {
      return result.get();
    } catch (ExecutionException e) {
      // The first ExecutionException is the helper's starting failure, and the binge id labels the
      // retries; an interrupt is not caught and reaches the caller.
      return retryHelper.retryLoop(e, result::get, bingeOperation.getId()).getResult();
    }
  }

  /** The row as the table's columns: keys lowercased, values of other fields left out. */
  @Override
  public Map<String, Object> createMutationForSingleRow(Map<String, Object> row, String recordIdAttrAdsUuid) {
    Map<String, Object> mutation = new LinkedHashMap<>();
    row.forEach((fieldUuid, value) -> {
      String column = column(fieldUuid);
      // Keys outside the target columns are dropped; with columns {a, b}, the row {A=1, C=2}
      // becomes {a=1}.
      if (columns.contains(column)) {
        mutation.put(column, value);
      }
    });
    return mutation;
  }

  @Override
  public boolean attributeExists(String uuid) {
    // A null uuid gives false instead of failing in the lowercasing.
    return uuid != null && columns.contains(column(uuid));
  }

  @Override
  public Map<String, String> makeSourceFieldToRecordFieldUuidMapping(ReadOnlyRecordSource recordSource) {
    return conversions.makeSourceFieldToRecordFieldUuidMapping(recordSource);
  }

  @Override
  public Map<String, Object> mapSourceDataOntoRecordDataSet(Map<String, String> sourceFieldToRecordFieldUuidMapping,
      Map<String, Object> sourceRow) {
    return conversions.mapSourceDataOntoRecordDataSet(sourceFieldToRecordFieldUuidMapping, sourceRow);
  }

  @Override
  public SourceBatchConversionResult convertSourceBatchToRecordBatch(Batch inputBatch,
      Map<String, String> sourceFieldToRecordFieldUuidMapping, boolean errorIfNoPrimaryKey) {
    return conversions.convertSourceBatchToRecordBatch(inputBatch, sourceFieldToRecordFieldUuidMapping,
        errorIfNoPrimaryKey);
  }

  @Override
  public void close() throws Exception {
    conversions.close();
  }

  private static String column(String fieldUuid) {
    return fieldUuid.toLowerCase(Locale.ROOT);
  }
}
