/*
 * Holds the fixed log texts for immediate sync, used through the nonSensitive() logger so that
 * only these texts and their arguments are logged. Some texts carry a %s placeholder for a record
 * type UUID or a list of UUIDs passed alongside.
 */
package com.torneno.record.service;

import com.torneno.record.logging.AllowedLoggingString;

public enum ImmediateSyncLoggingString implements AllowedLoggingString {

  RECORD_TYPE_RECEIVED("Received record type uuid for immediate sync: %s"),
  NO_UPDATES("No updates to load to ADS"),
  FAILURE_GET_CURRENT_USERNAME("Could not get CurrentUserName"),
  RECORD_TYPES_WITH_INVALID_SYNC("The following record types have an invalid sync: %s"),
  IMMEDIATE_SYNC_RETRY_FAILED("Immediate Sync failed for too long while attempting to retry"),
  IMMEDIATE_SYNC_CONCURRENT_BULK_LOAD_LOADING_PHASE(
      "Immediate Sync concurrent with Bulk Load Loading Phase - adding to PKs Requiring Sync"),
  IMMEDIATE_SYNC_CONCURRENT_BULK_LOAD_WRITE_PKS_PHASE(
      "Immediate Sync concurrent with Bulk Load PK Processing Phase - updating Shadow"),

  /* ImmediateSyncInvalidator */

  IMMEDIATE_SYNC_FAILED(
      "Immediate Sync failed. Record types for failed updates will be invalidated. Translated exception stack trace:"),
  IMMEDIATE_SYNC_FAILURE_NO_CAUSING_EXCEPTION("No causing exception."),
  IMMEDIATE_SYNC_FAILURE_CAUSING_EXCEPTION("Causing exception stack trace: "),
  /**
   * The invalidator logs this one and DID_NOT_WRITE_FAILED_SYNC_EVENT with the two record type
   * lists it builds; each is logged only when its list is non-empty.
   */
  WROTE_FAILED_SYNC_EVENT("Wrote a failed sync event for these invalidated record types: %s"),
  DID_NOT_WRITE_FAILED_SYNC_EVENT(
      "Did not write a failed sync event for these invalidated record types (the latest event is already failed): %s"),
  FAILED_TO_SEND_EMAIL_ALERT("Failed to send email alerts for immediate sync failure for record type UUID: %s"),
  INVALIDATING_RECORD_TYPE("Invalidating record type: %s"),
  FAILED_TO_RESET_SYNC_LOCK("Failed to reset sync lock for record type UUID: %s"),
  FAILED_TO_SCHEDULE_RECOVERY_SYNC("Unable to schedule recovery sync trigger for record type UUID: %s"),
  /**
   * The trailing comma before this semicolon lets a new constant be added as a single line.
   */
  ;

  private final String logMessage;

  ImmediateSyncLoggingString(String logMessage) {
    this.logMessage = logMessage;
  }

  /**
   * Returns the fixed text unchanged; this is the only message the enum exposes.
   */
  @Override
  public String getNonSensitiveLogMessage() {
    return logMessage;
  }

}
