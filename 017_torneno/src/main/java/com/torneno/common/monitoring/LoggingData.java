/*
 * Holds the total time, in milliseconds, of one monitored operation, fixed when the object is
 * built.
 */
package com.torneno.common.monitoring;

/** The data of one monitored operation; at least its total time in milliseconds. */
public class LoggingData {
  private final long totalTime;

  public LoggingData(long totalTime) {
    this.totalTime = totalTime;
  }

  public long getTotalTime() {
    return totalTime;
  }
}
