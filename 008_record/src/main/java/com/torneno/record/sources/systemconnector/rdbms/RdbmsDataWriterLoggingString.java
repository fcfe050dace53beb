/*
 * Fixed messages the writer logs through the non-sensitive logger; each constant holds its text
 * and returns it unchanged from getNonSensitiveLogMessage.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.record.logging.AllowedLoggingString;

enum RdbmsDataWriterLoggingString implements AllowedLoggingString {
  UNABLE_TO_WRITE_RECORDS("Unable to write records."),
  INTERRUPTED_DURING_RETRY("Interrupted during retry."),
  RETRY_AFTER_DEADLOCK_EXCEPTION("Attempting to retry after deadlock exception.");

  private final String logMessage;

  RdbmsDataWriterLoggingString(String logMessage) {
    this.logMessage = logMessage;
  }

  @Override
  public String getNonSensitiveLogMessage() {
    return logMessage;
  }
}
