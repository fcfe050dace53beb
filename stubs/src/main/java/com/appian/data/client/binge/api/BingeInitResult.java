// Replacement for the data service client.
package com.appian.data.client.binge.api;

import com.appian.data.client.TxResult;

/** The id of a started binge and its schema write's result. */
public final class BingeInitResult {
  private final String id;
  private final TxResult txResult;

  public BingeInitResult(String id, TxResult txResult) {
    this.id = id;
    this.txResult = txResult;
  }

  public String getId() {
    return id;
  }

  public TxResult getTxResult() {
    return txResult;
  }
}
