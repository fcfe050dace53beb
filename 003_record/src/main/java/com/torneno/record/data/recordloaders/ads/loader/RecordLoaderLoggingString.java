/*
 * Fixed log message templates for the record loaders, each returned by getNonSensitiveLogMessage
 * to satisfy AllowedLoggingString.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.torneno.record.logging.AllowedLoggingString;

enum RecordLoaderLoggingString implements AllowedLoggingString {
  /**
   * Every constant except BULK_SYNC_CANCELED_OR_EXCEPTION_OCCURRED has one %s placeholder for a
   * record type value.
   */
  FINALIZE_BULK_SYNC("Finalize Bulk Sync: Sync lock has been reset for [record type=%s]."),
  BULK_SYNC_CANCELED_OR_EXCEPTION_OCCURRED("Bulk Sync was canceled or encountered an exception. "
      + "Performing clean-up."),
  FAILED_TO_RESET_SYNC_LOCK("Failed to reset sync lock for record type UUID: %s"),
  USING_RELATED_RECORD_SYNC_FILTER("Using related record sync filter on record type UUID: %s"),
  BEGIN_LOADING_INTERMEDIATE_TABLE("Begin loading intermediate table for related record sync filter on "
      + "base record type UUID: %s"),
  DROP_INTERMEDIATE_TABLE("Drop intermediate view for related record sync filter on "
      + "base record type UUID: %s");

  private final String logMessage;

  RecordLoaderLoggingString(String logMessage) {
    this.logMessage = logMessage;
  }

  /**
   * Returns the raw template; callers must supply the %s value themselves.
   */
  @Override
  public String getNonSensitiveLogMessage() {
    return logMessage;
  }
}
