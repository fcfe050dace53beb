package com.torneno.record.replicaloadevent;

import com.torneno.record.service.ReplicaLoadCause;

import java.util.Objects;

/**
 * Mutable view of one replica load run. Its id, times and row counts are boxed and may be null.
 * The retry and rolling-sync flags are primitive and default to false.
 */
public interface ReplicaLoadEvent {

  Long getId();

  void setId(Long id);
  /**
   * The record type UUID
   */
  String getRecordTypeUuid();

  void setRecordTypeUuid(String recordTypeUuid);

  Long getStartTimeMs();

  void setStartTimeMs(Long startTimeMs);

  Long getEndTimeMs();

  void setEndTimeMs(Long endTimeMs);

  Integer getTotalSourceRows();

  void setTotalSourceRows(Integer totalSourceRows);

  Integer getTotalSourceRowsToSync();

  void setTotalSourceRowsToSync(Integer totalSourceRowsToSync);

  Integer getReplicaRowsWritten();

  void setReplicaRowsWritten(Integer replicaRowsWritten);

  /** Rows that the sync wrote. */
  Integer getRowsSynced();

  void setRowsSynced(Integer rowsSynced);

  /** Rows in the synced data after the sync. */
  Integer getTotalSyncedRows();

  void setTotalSyncedRows(Integer totalSyncedRows);

  ReplicaLoadEventStatus getStatus();

  void setStatus(ReplicaLoadEventStatus status);

  /**
   * If this replica load was executed by a scheduled trigger, this will be the UUID or unqualified name of the process
   * model that the trigger belongs to.
   */
  String getTriggerName();

  void setTriggerName(String triggerName);
  /**
   * @return The cause/reason for the replica load.
   */
  ReplicaLoadCause getReplicaLoadCause();

  void setReplicaLoadCause(ReplicaLoadCause replicaLoadCause);

  /**
   * @return the UUID of the initiator of the replica load
   */
  String getInitiatorUuid();

  void setInitiatorUuid(String initiatorUuid);

  /**
   * @return the UUID of the user who cancelled the replica load, if any
   */
  String getCancelledBy();

  void setCancelledBy(String cancelledBy);
  
  boolean getIsRetry();

  void setIsRetry(boolean isRetry);
  
  /**
   * @return if rolling sync was used for the associated replica load
   */
  boolean getUsedRollingSync();

  void setUsedRollingSync(boolean usedRollingSync);
  
  /**
   * @return if rolling sync was enabled for the associated replica load.
   */
  boolean getRollingSyncEnabled();

  void setRollingSyncEnabled(boolean rollingSyncEnabled);
  
  /**
   * Checks if the fields between two replica load events are equal to one another.
   * @return true if the associated fields are identical.
   */
  default boolean fieldsEqual(ReplicaLoadEvent replicaLoadEvent) {
    // Both events must have a non-null status, because getStatus() is dereferenced on each.
    // totalSourceRowsToSync and rollingSyncEnabled are not compared, so events that differ only
    // there count as equal. The boolean getters are autoboxed for Objects.equals.
    return Objects.equals(getId(), replicaLoadEvent.getId()) &&
        Objects.equals(getRecordTypeUuid(), replicaLoadEvent.getRecordTypeUuid()) &&
        Objects.equals(getStartTimeMs(), replicaLoadEvent.getStartTimeMs()) &&
        Objects.equals(getEndTimeMs(), replicaLoadEvent.getEndTimeMs()) &&
        Objects.equals(getTotalSourceRows(), replicaLoadEvent.getTotalSourceRows()) &&
        Objects.equals(getReplicaRowsWritten(), replicaLoadEvent.getReplicaRowsWritten()) &&
        // Statuses are compared by their codes.
        Objects.equals(getStatus().getCode(), replicaLoadEvent.getStatus().getCode()) &&
        Objects.equals(getTriggerName(), replicaLoadEvent.getTriggerName()) &&
        Objects.equals(getReplicaLoadCause(), replicaLoadEvent.getReplicaLoadCause()) &&
        Objects.equals(getInitiatorUuid(), replicaLoadEvent.getInitiatorUuid()) &&
        Objects.equals(getIsRetry(), replicaLoadEvent.getIsRetry()) &&
        Objects.equals(getUsedRollingSync(), replicaLoadEvent.getUsedRollingSync());
  }

}
