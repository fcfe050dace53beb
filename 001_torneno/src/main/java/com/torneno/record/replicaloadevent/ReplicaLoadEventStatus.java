package com.torneno.record.replicaloadevent;

import com.torneno.suiteapi.type.Hidden;

/**
 * Status of a replica load event, each with its status text and numeric code.
 */
@Hidden
public enum ReplicaLoadEventStatus {
  /**
   * Codes must stay distinct, since getByCode returns the first match.
   */
  RUNNING("RUNNING", (byte) 1),
  CANCELLED("CANCELLED", (byte) 2),
  ABORTED("ABORTED", (byte) 3),
  COMPLETED("COMPLETED", (byte) 4),
  FAILED("FAILED", (byte) 5),
  FAILED_WILL_RETRY("FAILED_WILL_RETRY", (byte) 6),
  FAILED_AND_SKIPPED("FAILED_AND_SKIPPED", (byte) 7),
  /** A user asked to cancel the running sync; the sync has not stopped yet. */
  ATTEMPTING_TO_CANCEL("ATTEMPTING_TO_CANCEL", (byte) 8),
  /** The sync failed and a recovery sync will be scheduled. */
  FAILED_AND_RECOVERING("FAILED_AND_RECOVERING", (byte) 9);

  private String statusText;
  private byte code;

  private ReplicaLoadEventStatus(String statusText, byte code) {
    this.statusText = statusText;
    this.code = code;
  }

  public String getStatusText() {
    return statusText;
  }

  public Byte getCode() {
    return this.code;
  }

  /**
   * Returns null for a null code or a code outside 1 to 9.
   */
  public static ReplicaLoadEventStatus getByCode(Byte code) {
    if (code == null) {
      return null;
    }
    for (ReplicaLoadEventStatus status : ReplicaLoadEventStatus.values()) {
      if (status.getCode().equals(code)) {
        return status;
      }
    }
    return null;
  }

  /**
   * Matching is exact and case-sensitive. A null, empty or unknown text gives null.
   */
  public static ReplicaLoadEventStatus getByStatusText(String statusText) {
    if (statusText == null || statusText.isEmpty()) {
      return null;
    }
    for (ReplicaLoadEventStatus status : ReplicaLoadEventStatus.values()) {
      if (status.getStatusText().equals(statusText)) {
        return status;
      }
    }
    return null;
  }

  /**
   * Every status except RUNNING and ATTEMPTING_TO_CANCEL counts as finished, including
   * FAILED_WILL_RETRY.
   */
  public boolean isFinished() {
    return this != RUNNING && this != ATTEMPTING_TO_CANCEL;
  }

  public boolean isCompleted() {
    return this == COMPLETED;
  }
}
