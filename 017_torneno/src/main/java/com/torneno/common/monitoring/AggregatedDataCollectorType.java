/*
 * Names the kinds of aggregated monitoring data and gives each one a trace log whose name is
 * derived from its own log name.
 */
package com.torneno.common.monitoring;

import org.apache.log4j.Logger;

/** The kinds of aggregated monitoring data, each with its trace log. */
public enum AggregatedDataCollectorType {
  QUERY_RECORD_TYPE("com.torneno.monitoring.queryRecordType");

  private final String logName;

  AggregatedDataCollectorType(String logName) {
    this.logName = logName;
  }

  /** The log of one line per operation, written at debug level. */
  public Logger getTraceLogger() {
    // The suffix is added on every call, so QUERY_RECORD_TYPE writes to
    // com.torneno.monitoring.queryRecordType.trace.
    return Logger.getLogger(logName + ".trace");
  }
}
