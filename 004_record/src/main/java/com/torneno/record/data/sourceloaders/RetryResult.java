package com.torneno.record.data.sourceloaders;

import java.util.Objects;

/** Holds the result of an attempted readBatch or any attempted write, along with stats pertaining to the
 * success or failure of the action.
 *
 * @param <T> result - the result of a readBatch, if {@code forRead} is true, otherwise the result of the write.
 * forRead - true if dealing with a readBatch
 * retryCount - number of times the request was retried unsuccessfully.
 * lastException - if the last request was unsuccessful, this holds the cause for the last failed request.
 *                 Otherwise, null.
 */
public final class RetryResult<T> {
  private final boolean forRead;
  private final int retryCount;
  private final RuntimeException lastException;
  private final T result;

  /**
   * The argument order here is forRead, result, retryCount, lastException, which is not the field
   * order.
   */
  public RetryResult(boolean forRead, T result, int retryCount, RuntimeException lastException) {
    this.retryCount = retryCount;
    this.lastException = lastException;
    this.result = result;
    this.forRead = forRead;
  }

  /**
   * For a first-try success: zero retries and no exception.
   */
  public RetryResult(boolean forRead, T result) {
    this(forRead, result, 0, null);
  }

  public boolean isForRead() {
    return forRead;
  }

  public T getResult() {
    return result;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public RuntimeException getLastException() {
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
    RetryResult<?> that = (RetryResult<?>) o;
    // lastException is compared with Objects.equals. Exceptions compare by identity unless their
    // class overrides equals, so results with distinct but similar exceptions are unequal.
    return forRead == that.forRead &&
        retryCount == that.retryCount &&
        Objects.equals(lastException, that.lastException) &&
        Objects.equals(result, that.result);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping the two consistent.
    return Objects.hash(forRead, retryCount, lastException, result);
  }
}
