// Replacement for the data service client.
package com.appian.ads.core.retry;

/** A failure that the caller may retry. */
public class RetryException extends RuntimeException {
  public RetryException(String message, Throwable cause) {
    super(message, cause);
  }

  public RetryException(String message) {
    super(message);
  }
}
