/*
 * Read-only view of one sync error or warning, tied to its load event and record type; the text
 * arrays may be null when they were not recorded.
 */
package com.torneno.record.replicaloaderror;

/**
 * One error or warning of a sync run (replica load event), as shown in the sync history.
 */
public interface ReplicaLoadError {
  Long getId();

  Long getReplicaLoadEventId();

  String getRecordTypeUuid();

  /** The name of the error code. */
  String getErrorCode();

  /** The error code's message arguments, as text. */
  String[] getErrorMsgParams();

  /** The messages of the exceptions that caused the error, outermost first; null if not kept. */
  String[] getCauses();

  Long getTimeMs();

  /** The process whose write led to the sync, if any. */
  Long getProcessId();

  /** The ids of the records that the failed sync was for, if any. */
  String[] getChangedIds();

  ReplicaLoadErrorType getType();
}
