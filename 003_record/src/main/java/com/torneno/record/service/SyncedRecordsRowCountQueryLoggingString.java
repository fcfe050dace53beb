/*
 * Holds the one non-sensitive message logged when a row count query fails, with %s taking the
 * record type UUID.
 */
package com.torneno.record.service;

import com.torneno.record.logging.AllowedLoggingString;

enum SyncedRecordsRowCountQueryLoggingString implements AllowedLoggingString {
  ERROR_QUERYING_ADS("Error querying ADS for row count of record type with UUID: %s");

  private final String logMessage;

  SyncedRecordsRowCountQueryLoggingString(String logMessage) {
    this.logMessage = logMessage;
  }

  @Override
  public String getNonSensitiveLogMessage() {
    return logMessage;
  }
}
