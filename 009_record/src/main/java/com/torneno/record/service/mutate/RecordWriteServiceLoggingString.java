/*
 * Fixed log messages for the record write service; each constant returns its own text as the
 * non-sensitive log message it supplies.
 */
package com.torneno.record.service.mutate;

import com.torneno.record.logging.AllowedLoggingString;

enum RecordWriteServiceLoggingString implements AllowedLoggingString {
  ERROR_LOADING_UPDATES("Error loading additional updates.")
  ;

  private final String logMessage;

  RecordWriteServiceLoggingString(String logMessage) {
    this.logMessage = logMessage;
  }

  @Override
  public String getNonSensitiveLogMessage() {
    return logMessage;
  }
}
