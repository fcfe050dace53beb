package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.TxResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The resulting view of a series of batch write operation attempts.
 */
public final class BatchWriteResult {

  private final int batchCount;
  private final TxResult txResult;
  private final ImmutableList<FailedBatch> failedBatches;

  /**
   * The list is copied into an immutable one, so later changes to the builder's list do not show
   * here.
   */
  private BatchWriteResult(final TxResult txResult, final int batchCount, final List<FailedBatch> failedBatches) {
    this.batchCount = batchCount;
    this.txResult = txResult;
    this.failedBatches = ImmutableList.copyOf(failedBatches);
  }

  /**
   * txDataSize only sets the starting capacity of the merged id lists; they still grow past it.
   */
  public static Builder builder(final int txDataSize) {
    return new Builder(txDataSize);
  }

  /** A builder with no size hint; the merged id lists grow as needed. */
  public static Builder builder() {
    return new Builder(0);
  }

  public TxResult getTxResult() {
    return txResult;
  }

  public List<FailedBatch> getFailedBatches() {
    return failedBatches;
  }

  public int getBatchCount() {
    return batchCount;
  }

  public boolean hasFailedWrite() {
    return !failedBatches.isEmpty();
  }


  static class Builder {
    // The collected TxResult objects are only merged into a single TxResult during build().
    private List<TxResult> txResults;
    private List<FailedBatch> failedBatches;
    private int txDataSize;

    Builder(final int txDataSize) {
      this.txResults = new ArrayList<>();
      this.failedBatches = new ArrayList<>();
      this.txDataSize = txDataSize;
    }

    void addTxResult(final TxResult txResult) {
      this.txResults.add(txResult);
    }

    void addFailedBatch(final FailedBatch failedBatch) {
      this.failedBatches.add(failedBatch);
    }

    private TxResult buildTxResult() {
      // Initial capacity is txDataSize + 1, so 500 rows gives 501. This is only a sizing hint.
      final List<Long> ids = new ArrayList<>(txDataSize + 1);
      final List<Long> resolvedIds = new ArrayList<>(txDataSize + 1);
      final List<String> resolvedUuids = new ArrayList<>(txDataSize + 1);
      // Lists are joined in the order results were added. A result missing one of these keys makes
      // addAll throw NullPointerException.
      for (TxResult txResult : txResults) {
        // TxResult only exposes untyped map accessors, so the fields are read by key and cast.
        final List<Long> txResultIds = (List<Long>) txResult.get("ids");
        ids.addAll(txResultIds);
        final List<Long> txResultResolvedIds = (List<Long>) txResult.get("resolvedIds");
        resolvedIds.addAll(txResultResolvedIds);
        final List<String> txResultResolvedUuids = (List<String>) txResult.get("resolvedUuids");
        resolvedUuids.addAll(txResultResolvedUuids);
      }
      Map<String, Object> txResult = new HashMap<>();
      txResult.put("ids", ids);
      txResult.put("resolvedIds", resolvedIds);
      txResult.put("resolvedUuids", resolvedUuids);

      // With no results, txId is null and the id lists are empty.
      if (!txResults.isEmpty()) {
        // Use the transaction ID of the last collected result.
        txResult.put("txId", txResults.get(txResults.size() - 1).getTxId());
      } else {
        txResult.put("txId", null);
      }
      return new TxResult(txResult);
    }

    BatchWriteResult build() {
      // batchCount counts the TxResults added. Failed batches are not included.
      return new BatchWriteResult(buildTxResult(), txResults.size(), failedBatches);
    }
  }

}
