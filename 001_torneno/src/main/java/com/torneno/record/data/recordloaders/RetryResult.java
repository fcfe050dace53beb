package com.torneno.record.data.recordloaders;

import java.util.Objects;

public final class RetryResult<T> {
  /**
   * forRead is part of equality, so a read and a write with identical data and retries differ.
   */
  private final boolean forRead;
  private final int retryCount;
  private final RuntimeException lastException;
  private final T result;

  /**
   * @param forRead whether this will be for a read operation
   * @param result the data read or written
   * @param retryCount number of retries performed
   * @param lastException exception that occurred while retrying
   */
  public RetryResult(final boolean forRead, final T result, final int retryCount, final RuntimeException lastException) {
    this.retryCount = retryCount;
    this.lastException = lastException;
    this.result = result;
    this.forRead = forRead;
  }

  public RetryResult(final boolean forRead, final T result) {
    // A result with no retries and no exception.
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
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RetryResult<?> that = (RetryResult<?>) o;
    // RuntimeException keeps identity equality, so equal results must share one exception instance
    // or both have none.
    return forRead == that.forRead && retryCount == that.retryCount && Objects
        .equals(lastException, that.lastException) && Objects.equals(result, that.result);
  }

  @Override
  public int hashCode() {
    return Objects.hash(forRead, retryCount, lastException, result);
  }
}
