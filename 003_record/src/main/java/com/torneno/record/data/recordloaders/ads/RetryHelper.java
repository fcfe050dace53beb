/*
 * Tracks a deadline fixed at construction and a sleep interval that grows on each call, so a
 * caller can loop while keepRetrying() holds and call sleep() between attempts; sleep never checks
 * the deadline, so the last wait can end past it.
 */
package com.torneno.record.data.recordloaders.ads;

import java.time.Duration;
import java.time.Instant;

/**
 * A simple utility class that helps with sleeping and retrying based upon a deadline.
 */
final class RetryHelper {
  private static final long INITIAL_SLEEP_MILLIS = 500;
  private static final double EXPONENTIAL_BACKOFF_FACTOR = 1.6;

  private final Instant deadline;
  private long sleepMillis;

  RetryHelper(long maxDurationMillis) {
    this(maxDurationMillis, INITIAL_SLEEP_MILLIS);
  }

  RetryHelper(long maxDurationMillis, long initialSleepMillis) {
    deadline = Instant.now().plus(Duration.ofMillis(maxDurationMillis));
    sleepMillis = initialSleepMillis;
  }

  public boolean keepRetrying() {
    return Instant.now().isBefore(deadline);
  }

  public void sleep() {
    try {
      Thread.sleep(sleepMillis);
      // Growth happens only after a full sleep and the product is truncated to a long: from the
      // default 500 ms the waits run 500, 800, 1280, 2048 ms.
      sleepMillis *= EXPONENTIAL_BACKOFF_FACTOR;
    } catch (InterruptedException e) {
      throw new RuntimeException("Interrupted while sleeping", e);
    }
  }
}
