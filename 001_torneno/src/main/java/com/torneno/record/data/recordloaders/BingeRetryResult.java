/*
 * Pairs a BingeResult with how many retries it took and the last ExecutionException seen while
 * retrying; the one-argument constructor records a first-try result with zero retries and no
 * exception, and equality and hash code cover all three fields.
 */
package com.torneno.record.data.recordloaders;

import com.appian.data.client.binge.api.BingeResult;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class BingeRetryResult {
  private final int retryCount;
  private final ExecutionException lastException;
  private final BingeResult result;

  public BingeRetryResult(BingeResult result, int retryCount, ExecutionException lastException) {
    this.retryCount = retryCount;
    this.lastException = lastException;
    this.result = result;
  }

  public BingeRetryResult(BingeResult result) {
    this(result, 0, null);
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
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BingeRetryResult that = (BingeRetryResult) o;
    // ExecutionException does not override equals, so two results match on the exception only when
    // both hold the same instance or both hold null.
    return retryCount == that.retryCount && Objects.equals(lastException, that.lastException)
        && Objects.equals(result, that.result);
  }

  @Override
  public int hashCode() {
    return Objects.hash(retryCount, lastException, result);
  }
}
