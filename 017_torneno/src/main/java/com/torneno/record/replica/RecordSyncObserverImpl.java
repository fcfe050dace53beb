/*
 * Writes one log line for each finished sync of a record type, picking the level and wording from
 * the result's flags. The checks run in a fixed order, so a result that is both successful and
 * skipped is logged as a success. Only an unexplained failure, or a missing result, is logged as a
 * warning.
 */
package com.torneno.record.replica;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import org.apache.log4j.Logger;

/**
 * Logs the outcome of each sync of a record type: the rows synced when it succeeded, the error
 * code when it failed, or that it was cancelled, skipped or aborted.
 */
public class RecordSyncObserverImpl implements RecordSyncObserver {
  private static final Logger LOG = Logger.getLogger(RecordSyncObserverImpl.class);

  @Override
  public void onRecordSync(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadResult result,
      ReplicaLoadContext loadContext) {
    // A null load context still logs, with "unknown cause" in place of the load cause.
    String subject = "Sync of record type " + recordType.getUuid() + " ("
        + (loadContext == null ? "unknown cause" : String.valueOf(loadContext.getReplicaLoadCause())) + ")";
    if (result == null) {
      LOG.warn(subject + " gave no result");
    } else if (result.wasSuccessful()) {
      LOG.info(subject + " synced " + result.getRowsSynced() + " of " + result.getTotalSourceRows() + " source rows");
    } else if (result.wasManuallyCancelled()) {
      LOG.info(subject + " was cancelled");
    } else if (result.wasSkipped() || result.wasAborted()) {
      LOG.info(subject + (result.wasSkipped() ? " failed and was skipped" : " was aborted"));
    } else {
      // The error code appears only when the result carries an exception, and the retry note only
      // when willRetry is true.
      LOG.warn(subject + " failed" + (result.getException() == null ? ""
          : ": " + result.getException().getErrorCode()) + (result.willRetry() ? "; it will be retried" : ""));
    }
  }
}
