/*
 * Write modes whose names become the writeType label on the monitor's metrics.
 */
package com.torneno.record.queryperformancemonitor.metrics;

public enum QueryPerformanceMonitorWriteType {
  IMMEDIATE, SCHEDULED
}
