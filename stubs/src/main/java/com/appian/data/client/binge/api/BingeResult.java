// Replacement for the data service client.
package com.appian.data.client.binge.api;

import com.appian.data.client.TxResult;

/** The rows a binge step took, and the write that stored them. */
public final class BingeResult {
  private final long rowCount;
  private final TxResult txResult;

  public BingeResult(long rowCount, TxResult txResult) {
    this.rowCount = rowCount;
    this.txResult = txResult;
  }

  public long getRowCount() {
    return rowCount;
  }

  /** Null until the binge is finalized. */
  public TxResult getTxResult() {
    return txResult;
  }
}
