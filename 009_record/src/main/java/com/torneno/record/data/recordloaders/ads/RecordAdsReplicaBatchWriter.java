package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsException;
import com.appian.data.client.AdsRequestTooLargeException;
import com.appian.data.client.DataClient;
import com.appian.data.client.TxResult;
import com.google.common.collect.ImmutableMap;

import java.util.List;

public final class RecordAdsReplicaBatchWriter {

  private RecordAdsReplicaBatchWriter() {}

  /**
   * Atomically writes the supplied {@link List} of 'tx data' to the given ADS branch and then merges that branch.
   * If the number of elements exceeds limits imposed by ADS, the transaction data is divided into smaller batches of data.
   *
   * @param client {@link DataClient} being used to execute ADS calls
   * @param txData data to write to ADS, in the form accepted by {@code DataClient#write(List)}
   * @param branchId id of the branch to write to and merge
   * @return {@link BatchWriteResult}
   * @throws AdsException upon unsuccessful non-recoverable error
   */
  public static BatchWriteResult atomicBatchWrite(DataClient client, List<Object> txData, long branchId) throws AdsException {
    // The builder is sized to the full input. Empty input returns before any write, and in the
    // atomic case also before the merge.
    BatchWriteResult.Builder builder = BatchWriteResult.builder(txData.size());
    if (txData.isEmpty()) {
      return builder.build();
    }

    batchWrite0(client, builder, txData, 0, txData.size() - 1, branchId, true);
    // The merge runs only after every batch has been written. Because failures rethrow in atomic
    // mode, a failed batch leaves the branch unmerged.
    client.mergeBranch(branchId);

    return builder.build();
  }

  /**
   * Non-atomically writes the supplied {@link List} of 'tx data' to ADS.
   * If the number of elements exceeds limits imposed by ADS, the transaction data is divided into smaller batches of data.
   *
   * @param client {@link DataClient} being used to execute ADS calls
   * @param txData data to write to ADS, in the form accepted by {@code DataClient#write(List)}
   * @return {@link BatchWriteResult}
   */
  public static BatchWriteResult batchWrite(DataClient client, List<Object> txData) {
    BatchWriteResult.Builder builder = BatchWriteResult.builder(txData.size());
    if (txData.isEmpty()) {
      return builder.build();
    }

    // Branch id 0 and no rethrow. Unrecoverable batches are recorded as FailedBatch entries and
    // the remaining batches still run.
    batchWrite0(client, builder, txData, 0, txData.size() - 1, 0L, false);
    return builder.build();
  }

  private static void batchWrite0(DataClient client,
                                  BatchWriteResult.Builder builder,
                                  List<Object> txData,
                                  int startIndex,
                                  int endIndex,
                                  long branchId,
                                  boolean shouldThrowError) {
    // endIndex is inclusive, hence the +1.
    List<Object> batchedTxData = txData.subList(startIndex, endIndex + 1);

    try {
      TxResult txResult = client.write(batchedTxData, ImmutableMap.of("branchId", branchId));
      builder.addTxResult(txResult);
    } catch (AdsException e) {
      // Splitting stops when the error is not a too-large error, or when a single row is already
      // too large.
      boolean shouldStopBatching = !AdsRequestTooLargeException.matches(e.getCode()) || batchedTxData.size() == 1;
      if (shouldStopBatching && shouldThrowError) {
        throw e;
      } else if (shouldStopBatching) {
        builder.addFailedBatch(new FailedBatch(startIndex, endIndex, e));
      } else if ("APNX-3-1300-00A".equals(e.getCode())) {
        // Split into as many batches as the reported size limit requires; if there are no more rows than
        // batches, write each row on its own
        AdsRequestTooLargeException exception = (AdsRequestTooLargeException) e;
        long txSize = exception.getRequestSize();
        int numBatches = (int) Math.ceil((double) txSize / exception.getRequestSizeLimit());
        if (batchedTxData.size() <= numBatches) {
          for (int i = startIndex; i < batchedTxData.size() + startIndex; i++) {
            batchWrite0(client, builder, txData, i, i, branchId, shouldThrowError);
          }
        } else {
          // For example, a size of 250 with a limit of 100 gives 3 batches. With 10 rows that is 3
          // rows each, and the last batch takes the remaining 4.
          int numRowsPerBatch = batchedTxData.size() / numBatches;
          int currentStartIndex = startIndex;
          for (int i = 0; i < numBatches - 1; i++) {
            batchWrite0(client, builder, txData, currentStartIndex, currentStartIndex + numRowsPerBatch - 1, branchId, shouldThrowError);
            currentStartIndex += numRowsPerBatch;
          }
          batchWrite0(client, builder, txData, currentStartIndex, endIndex, branchId, shouldThrowError);
        }
      } else {
        // Split the batch in half and retry each half
        int leftUpperBound = (int) (startIndex + Math.ceil((endIndex - startIndex) / 2.0));
        batchWrite0(client, builder, txData, startIndex, leftUpperBound - 1, branchId, shouldThrowError);
        batchWrite0(client, builder, txData, leftUpperBound, endIndex, branchId, shouldThrowError);
      }
    }
  }
}
