package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsException;
import com.appian.data.client.AdsRequestTooLargeException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Reservation;
import com.appian.data.client.api.write.TxData;
import com.appian.data.client.api.write.WriteResult;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;

import java.util.List;
import java.util.Map;

/**
 * Splits a list of transactions across as many ADS writes as needed, appending each write's result
 * to one BatchWriteResult.
 */
public final class RecordAdsSyncBatchWriter {

  private RecordAdsSyncBatchWriter() {}

  public static BatchWriteResult atomicBatchWrite(
      DataClient dataClient, List<TxData> txData, String branchId, Reservation reservation) throws AdsException {
    return atomicBatchWrite(dataClient, null, txData, branchId, reservation);
  }

  static BatchWriteResult atomicBatchWrite(
      DataClient dataClient,
      SyncNemesisProvider syncNemesisProvider,
      List<TxData> txData,
      String branchId,
      Reservation reservation)
      throws AdsException {
    BatchWriteResult.Builder builder = BatchWriteResult.builder();
    // An empty list returns an empty result without writing and without running the nemesis hook.
    if (txData.isEmpty()) {
      return builder.build();
    }
    // Indices are inclusive, so the whole list is 0 to size - 1.
    batchWrite0(dataClient, builder, txData, 0, txData.size() - 1, branchId, reservation);
    // Runs only after every sub-write has succeeded. Any rethrown exception skips it.
    if (syncNemesisProvider != null) {
      syncNemesisProvider.get().beforeSyncTransactionMerge();
    }
    return builder.build();
  }

  /**
   * Writes a list of transactions atomically, but splitting them up into multiple transactions if
   * necessary if AdsRequestTooLarge exceptions are thrown.
   */
  private static void batchWrite0(
      DataClient dataClient,
      BatchWriteResult.Builder builder,
      List<TxData> txData,
      int startIndex,
      int endIndex,
      String branchId,
      Reservation reservation) {
    // endIndex is inclusive, hence the + 1.
    List<TxData> batches = txData.subList(startIndex, endIndex + 1);
    TxData flattenedBatchTxData = TxData.add(batches);
    try {
      Map<String, Object> writeOptions = Map.of("branchId", branchId, "writeReservation", reservation);
      WriteResult txResult = dataClient.write(flattenedBatchTxData, writeOptions);
      builder.addTxResult(txResult);
    } catch (AdsException e) {
      // A single transaction cannot be split further, so too-large errors on it are rethrown too.
      boolean shouldStopBatching = !AdsRequestTooLargeException.matches(e.getCode()) || batches.size() == 1;
      if (shouldStopBatching) {
        // rethrow for an exception other than request too large or if we can't make a request
        // smaller
        throw e;
      }
      if ("APNX-3-1300-00A".equals(e.getCode())) {
        // Figure out how many smaller transactions this batch should have been split up into
        // and split up the batch into that many smaller txns.
        AdsRequestTooLargeException tooLargeException = (AdsRequestTooLargeException) e;
        long txSize = tooLargeException.getRequestSize();
        // Example: request size 2500 and limit 1000 give ceil(2.5) = 3 batches.
        int numBatches = (int) Math.ceil((double) txSize / tooLargeException.getRequestSizeLimit());
        if (batches.size() <= numBatches) {
          // Sub-batches are written in index order, and each result is appended as it succeeds.
          for (int i = startIndex; i < batches.size() + startIndex; i++) {
            // just write each element in a separate batch if we can't actually make it more
            // granular.
            batchWrite0(dataClient, builder, txData, i, i, branchId, reservation);
          }
        } else {
          // Example: 10 transactions over 3 batches gives 3 per batch. The first two batches cover
          // indices 0-5, and the last covers 6-9.
          int numRowsPerBatch = (batches.size() / numBatches);
          int currentStartIndex = startIndex;
          for (int i = 0; i < numBatches - 1; i++) {
            batchWrite0(
                dataClient,
                builder,
                txData,
                currentStartIndex,
                currentStartIndex + numRowsPerBatch - 1,
                branchId,
                reservation);
            currentStartIndex += numRowsPerBatch;
          }
          // Try to write all remaining samples
          batchWrite0(dataClient, builder, txData, currentStartIndex, endIndex, branchId, reservation);
        }
      } else {
        // Binary search for the largest batch ads will take by trying to write half and then the
        // remaining half of the batch.
        int leftUpperBound = (int) (startIndex + Math.ceil((endIndex - startIndex) / 2.0));
        batchWrite0(dataClient, builder, txData, startIndex, leftUpperBound - 1, branchId, reservation);
        batchWrite0(dataClient, builder, txData, leftUpperBound, endIndex, branchId, reservation);
      }
    }
  }
}
