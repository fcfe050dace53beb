/*
 * Immutable value holding an event id, an error count and an error code, with equals and hashCode
 * over all three fields so summaries can be compared or used as map keys.
 */
package com.torneno.record.replicaloaderror;

import java.util.Objects;

/**
 * The errors of one sync run in short: how many there are and the code of the first one.
 */
public final class ReplicaLoadErrorSummary {
  /**
   * Boxed and possibly null; equals and hashCode handle a null id through Objects.
   */
  private final Long replicaLoadEventId;
  private final long errorCount;
  private final String firstErrorCode;

  public ReplicaLoadErrorSummary(Long replicaLoadEventId, long errorCount, String firstErrorCode) {
    this.replicaLoadEventId = replicaLoadEventId;
    this.errorCount = errorCount;
    this.firstErrorCode = firstErrorCode;
  }

  public Long getReplicaLoadEventId() {
    return replicaLoadEventId;
  }

  public long getErrorCount() {
    return errorCount;
  }

  public String getFirstErrorCode() {
    return firstErrorCode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The class is final, so this instanceof check cannot admit a subclass that would break the
    // symmetry of equals.
    if (!(o instanceof ReplicaLoadErrorSummary)) {
      return false;
    }
    ReplicaLoadErrorSummary that = (ReplicaLoadErrorSummary) o;
    return errorCount == that.errorCount && Objects.equals(replicaLoadEventId, that.replicaLoadEventId)
        && Objects.equals(firstErrorCode, that.firstErrorCode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(replicaLoadEventId, errorCount, firstErrorCode);
  }

  @Override
  public String toString() {
    return "ReplicaLoadErrorSummary[event=" + replicaLoadEventId + ", errors=" + errorCount + ", first=" + firstErrorCode + "]";
  }
}
