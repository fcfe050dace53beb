/*
 * Holds the fixed log messages that the ADS sync helpers use when invalidating synced data and
 * when updating or resetting the sync lock. Each constant stores a format string whose %s slots
 * the logger fills, and getNonSensitiveLogMessage hands that string over as allowed to log.
 */
package com.torneno.record.data.recordloaders.ads;

import com.torneno.record.logging.AllowedLoggingString;

/**
 * Non-sensitive strings logged by the ADS sync helpers.
 */
@SuppressWarnings("squid:S1192")
enum AdsSyncHelperLoggingString implements AllowedLoggingString {
  FAILURE_TO_INVALIDATE_WITH_RETRY("Attempt to invalidate synced record data for record type %s failed, retrying."),
  INVALIDATE_FAILED("Failed to invalidate synced record data for record type UUID: %s. A full sync of the record type " +
      "will ensure complete data in the sync is restored."),
  FAILURE_UPDATE_SYNC_LOCK_WITH_RETRY("Failed to update sync lock, retrying."),
  FAILURE_UPDATE_SYNC_LOCK("The sync-lock row was not able to be updated within the maximum time limit due to concurrent " +
      "conflicting changes to that row. Current sync-lock phase UUID: %s"),
  SYNC_LOCK_RESET("Sync lock has been reset for [record type UUID=%s]");

  private final String logMessage;

  AdsSyncHelperLoggingString(final String logMessage) {
    this.logMessage = logMessage;
  }

  /**
   * Returns the raw format string; no arguments are substituted here.
   */
  @Override
  public String getNonSensitiveLogMessage() {
    return logMessage;
  }
}
