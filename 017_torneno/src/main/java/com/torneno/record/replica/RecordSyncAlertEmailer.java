/*
 * Declares the alert emails sent when a record type's sync fails, one per kind of failure. The
 * one-argument immediate-failure variant passes false for willRecover.
 */
package com.torneno.record.replica;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Sends the alert emails about failed syncs of a record type to the people it names for them.
 */
public interface RecordSyncAlertEmailer {

  void sendScheduledFullSyncFailureEmail(SupportsReadOnlyReplicatedRecordType recordType);

  /**
   * @param willRecover whether a recovery sync is scheduled
   */
  void sendScheduledIncSyncFailureEmail(SupportsReadOnlyReplicatedRecordType recordType, boolean willRecover);

  /**
   * @param willRecover whether a recovery sync is scheduled
   */
  void sendImmediateSyncFailureEmail(SupportsReadOnlyReplicatedRecordType recordType, boolean willRecover);

  /**
   * Callers that do not know whether a recovery sync is scheduled get the no-recovery wording,
   * since false is passed.
   */
  default void sendImmediateSyncFailureEmail(SupportsReadOnlyReplicatedRecordType recordType) {
    sendImmediateSyncFailureEmail(recordType, false);
  }

  /**
   * A failed sync was skipped, so the record type keeps its earlier synced data.
   *
   * @param lastUpdatedMs when that data was last synced, or null if unknown
   */
  void sendFailedAndSkippedEmail(SupportsReadOnlyReplicatedRecordType recordType, Long lastUpdatedMs);
}
