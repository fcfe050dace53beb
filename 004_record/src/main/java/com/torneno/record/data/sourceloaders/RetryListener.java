package com.torneno.record.data.sourceloaders;

/**
 * Listener for the status of attempted requests, and possible retries of those requests.
 */
public interface RetryListener {

  /** A retry was successful, regardless of the type of action.
   *
   * @param forRead - true if the request responsible for this call was an attempted read, false otherwise.
   */
  void retrySucceeded(boolean forRead);

  /** A retry was unsuccessful, regardless of the type of action.
   *
   * @param forRead - true if the request responsible for this call was an attempted read, false otherwise.
   */
  void retryFailed(boolean forRead);

  /**
   * Calls to readBatch or writeBatch have been retried the maximum number of times without success.
   *  @param forRead - true if the original request responsible for this call was an attempted read, false otherwise.
   */
  void maxRetriesExceeded(boolean forRead);
}
