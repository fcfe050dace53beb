/*
 * Keeps a running count, sum, minimum and maximum of long values, guarded by the instance's own
 * lock so that concurrent writers and readers see consistent totals. The mean is worked out only
 * when it is asked for.
 */
package com.torneno.common.monitoring;

/** Count, sum, minimum and maximum of recorded values; thread-safe. Min and max are 0 while empty. */
public final class Metric {
  private long count;
  private long sum;
  private long min;
  private long max;

  public void record(long value) {
    // Single values go through the batch form with a repetition count of 1.
    record(value, 1);
  }

  /** Records the value the given number of times. */
  synchronized void record(long value, long times) {
    // A count of zero or less changes nothing.
    if (times <= 0) {
      return;
    }
    // The first value sets both bounds, so the zeros of an empty metric never become a minimum or
    // maximum. For example, record(5) and then record(3, 2) gives count 3, sum 11, min 3, max 5.
    if (count == 0) {
      min = value;
      max = value;
    } else {
      min = Math.min(min, value);
      max = Math.max(max, value);
    }
    count += times;
    sum += value * times;
  }

  public synchronized void reset() {
    count = 0;
    sum = 0;
    min = 0;
    max = 0;
  }

  public synchronized long getCount() {
    return count;
  }

  public synchronized long getSum() {
    return sum;
  }

  /** The mean of the values, 0 while empty. */
  public synchronized double getMean() {
    // In that example the mean is 11 / 3, about 3.67. While empty, the method returns 0 instead of
    // dividing by zero.
    return count == 0 ? 0 : (double) sum / count;
  }

  public synchronized long getMin() {
    return min;
  }

  public synchronized long getMax() {
    return max;
  }

  @Override
  public synchronized String toString() {
    return "count=" + count + ", sum=" + sum + ", min=" + min + ", max=" + max;
  }
}
