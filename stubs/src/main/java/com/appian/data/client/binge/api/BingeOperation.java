// Replacement for the data service client.
package com.appian.data.client.binge.api;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.write.TxData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A running binge. Writes are staged; finalizeBinge
 * writes them all in one transaction, so a failed binge leaves nothing behind.
 */
public final class BingeOperation {
  private final String id;
  private final DataClient client;
  private final Runnable onEnd;
  private final List<TxData> staged = new ArrayList<>();
  private long rows;
  private boolean ended;

  BingeOperation(String id, DataClient client, Runnable onEnd) {
    this.id = id;
    this.client = client;
    this.onEnd = onEnd;
  }

  public String getId() {
    return id;
  }

  /** Stages a write; its row count is the number of its operations. */
  public Future<BingeResult> write(TxData data) {
    return stage(data, data.size());
  }

  /** Stages upserts of rows into a table. */
  public Future<BingeResult> upsert(TableRef table, List<? extends Map<String, ?>> rowsToLoad) {
    return stage(TxData.upsert(table, rowsToLoad), rowsToLoad.size());
  }

  private synchronized Future<BingeResult> stage(TxData data, long count) {
    check();
    staged.add(data);
    rows += count;
    return CompletableFuture.completedFuture(new BingeResult(count, null));
  }

  /** Writes everything staged in one transaction and ends the binge. */
  public synchronized Future<BingeResult> finalizeBinge() {
    check();
    ended = true;
    onEnd.run();
    try {
      return CompletableFuture.completedFuture(new BingeResult(rows, client.write(TxData.add(staged))));
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  private void check() {
    if (ended) {
      throw new IllegalStateException("binge " + id + " has ended");
    }
  }
}
