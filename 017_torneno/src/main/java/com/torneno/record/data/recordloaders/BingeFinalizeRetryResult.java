/*
 * Holds, without change after construction, what retrying a binge finalize produced: the binge
 * result, a retry count and the last execution failure seen. Callers can report all three
 * together.
 */
package com.torneno.record.data.recordloaders;

import com.appian.data.client.binge.api.BingeResult;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * The result of finalizing a binge bulk load after retries: the binge result, the number of the
 * attempt that succeeded and the last failure seen before it.
 */
public final class BingeFinalizeRetryResult {
  private final BingeResult result;
  private final int retryCount;
  private final ExecutionException lastException;

  public BingeFinalizeRetryResult(BingeResult result, int retryCount, ExecutionException lastException) {
    this.result = result;
    this.retryCount = retryCount;
    this.lastException = lastException;
  }

  public BingeResult getResult() {
    return result;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public ExecutionException getLastException() {
    return lastException;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BingeFinalizeRetryResult that = (BingeFinalizeRetryResult) o;
    // Exceptions compare by identity, as Throwable does not override equals, so equal results must
    // share the same exception object.
    return retryCount == that.retryCount && Objects.equals(result, that.result)
        && Objects.equals(lastException, that.lastException);
  }

  @Override
  public int hashCode() {
    return Objects.hash(result, retryCount, lastException);
  }
}
