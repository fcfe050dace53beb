/*
 * Hibernate entity for one row of the load event table, with plain getters and setters over its
 * columns. Status and cause are exposed as enums but held as byte codes: each setter turns the
 * enum into its code, or into null, and each getter decodes the stored code again. The run-time
 * constructor starts an event in RUNNING and the copy constructor clones another event. equals,
 * hashCode and toString work on the stored fields.
 */
package com.torneno.record.replicaloadevent;

import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.service.ReplicaLoadCause;
import java.util.Objects;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The stored record of one sync (replica load) run of a record type. Status and cause are stored
 * by their codes in {@code statusByte} and {@code causeByte}, the names that queries use.
 */
@Entity
@Table(name = ReplicaLoadEventImpl.TABLE_NAME)
public class ReplicaLoadEventImpl implements ReplicaLoadEvent {
  public static final String TABLE_NAME = "record_replica_load_event";

  /**
   * Assigned by the database identity column on insert; it is null on a new event until the event
   * is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "record_type_uuid", nullable = false)
  private String recordTypeUuid;

  @Column(name = "start_time_ms")
  private Long startTimeMs;

  @Column(name = "end_time_ms")
  private Long endTimeMs;

  @Column(name = "total_source_rows")
  private Integer totalSourceRows;

  @Column(name = "total_source_rows_to_sync")
  private Integer totalSourceRowsToSync;

  @Column(name = "replica_rows_written")
  private Integer replicaRowsWritten;

  @Column(name = "total_synced_rows")
  private Integer totalSyncedRows;

  @Column(name = "rows_synced")
  private Integer rowsSynced;

  /**
   * Holds the code set by setStatus; getStatus decodes it, and equals compares the raw code.
   */
  @Column(name = "status")
  private Byte statusByte;

  /**
   * Holds the code set by setReplicaLoadCause, decoded again by getReplicaLoadCause.
   */
  @Column(name = "cause")
  private Byte causeByte;

  @Column(name = "trigger_name")
  private String triggerName;

  @Column(name = "initiator_uuid")
  private String initiatorUuid;

  @Column(name = "cancelled_by")
  private String cancelledBy;

  @Column(name = "is_retry", nullable = false)
  private boolean isRetry;

  /**
   * usedRollingSync and rollingSyncEnabled are primitive booleans. They are false on a new event
   * until set, which matches their non-null columns.
   */
  @Column(name = "used_rolling_sync", nullable = false)
  private boolean usedRollingSync;

  @Column(name = "rolling_sync_enabled", nullable = false)
  private boolean rollingSyncEnabled;

  /**
   * Loaded lazily, so reading its fields needs an open session; equals, hashCode and toString all
   * leave it out.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "record_index_event_id")
  private RecordIndexEvent recordIndexEvent;

  /**
   * No-argument constructor for Hibernate, which fills the fields from a row; until then every
   * field is null or false.
   */
  public ReplicaLoadEventImpl() {
  }

  /** A new event, running from the given start time. */
  public ReplicaLoadEventImpl(String recordTypeUuid, Long startTimeMs, ReplicaLoadCause replicaLoadCause,
      String triggerName, String initiatorUuid, boolean isRetry) {
    // End time, row counts, cancelledBy and the rolling sync flags stay null or false here; the
    // status begins as RUNNING, stored as its code.
    this.recordTypeUuid = recordTypeUuid;
    this.startTimeMs = startTimeMs;
    setReplicaLoadCause(replicaLoadCause);
    this.triggerName = triggerName;
    this.initiatorUuid = initiatorUuid;
    this.isRetry = isRetry;
    setStatus(ReplicaLoadEventStatus.RUNNING);
  }

  /** A copy of the given event. */
  public ReplicaLoadEventImpl(ReplicaLoadEvent other) {
    // The id is copied too, so the copy stands for the same stored row; for a ReplicaLoadEventImpl
    // source every field that equals compares is copied, so the copy equals the original.
    this.id = other.getId();
    this.recordTypeUuid = other.getRecordTypeUuid();
    this.startTimeMs = other.getStartTimeMs();
    this.endTimeMs = other.getEndTimeMs();
    this.totalSourceRows = other.getTotalSourceRows();
    this.totalSourceRowsToSync = other.getTotalSourceRowsToSync();
    this.replicaRowsWritten = other.getReplicaRowsWritten();
    // Status and cause are read as enums from the source and turned back into codes by the
    // setters.
    setStatus(other.getStatus());
    setReplicaLoadCause(other.getReplicaLoadCause());
    this.triggerName = other.getTriggerName();
    this.initiatorUuid = other.getInitiatorUuid();
    this.isRetry = other.getIsRetry();
    this.usedRollingSync = other.getUsedRollingSync();
    this.rollingSyncEnabled = other.getRollingSyncEnabled();
    // These four fields are not on the ReplicaLoadEvent interface, so they are copied only from
    // another ReplicaLoadEventImpl; for any other source they stay null.
    if (other instanceof ReplicaLoadEventImpl) {
      ReplicaLoadEventImpl impl = (ReplicaLoadEventImpl) other;
      this.totalSyncedRows = impl.totalSyncedRows;
      this.rowsSynced = impl.rowsSynced;
      this.cancelledBy = impl.cancelledBy;
      this.recordIndexEvent = impl.recordIndexEvent;
    }
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  @Override
  public void setRecordTypeUuid(String recordTypeUuid) {
    this.recordTypeUuid = recordTypeUuid;
  }

  @Override
  public Long getStartTimeMs() {
    return startTimeMs;
  }

  @Override
  public void setStartTimeMs(Long startTimeMs) {
    this.startTimeMs = startTimeMs;
  }

  @Override
  public Long getEndTimeMs() {
    return endTimeMs;
  }

  @Override
  public void setEndTimeMs(Long endTimeMs) {
    this.endTimeMs = endTimeMs;
  }

  @Override
  public Integer getTotalSourceRows() {
    return totalSourceRows;
  }

  @Override
  public void setTotalSourceRows(Integer totalSourceRows) {
    this.totalSourceRows = totalSourceRows;
  }

  @Override
  public Integer getTotalSourceRowsToSync() {
    return totalSourceRowsToSync;
  }

  @Override
  public void setTotalSourceRowsToSync(Integer totalSourceRowsToSync) {
    this.totalSourceRowsToSync = totalSourceRowsToSync;
  }

  @Override
  public Integer getReplicaRowsWritten() {
    return replicaRowsWritten;
  }

  @Override
  public void setReplicaRowsWritten(Integer replicaRowsWritten) {
    this.replicaRowsWritten = replicaRowsWritten;
  }

  /** Rows in the synced data after the sync. */
  public Integer getTotalSyncedRows() {
    return totalSyncedRows;
  }

  public void setTotalSyncedRows(Integer totalSyncedRows) {
    this.totalSyncedRows = totalSyncedRows;
  }

  /** Rows that the sync wrote. */
  public Integer getRowsSynced() {
    return rowsSynced;
  }

  public void setRowsSynced(Integer rowsSynced) {
    this.rowsSynced = rowsSynced;
  }

  @Override
  public ReplicaLoadEventStatus getStatus() {
    // Decodes the stored byte through ReplicaLoadEventStatus.getByCode, and a null code is passed
    // straight to it.
    return ReplicaLoadEventStatus.getByCode(statusByte);
  }

  @Override
  public void setStatus(ReplicaLoadEventStatus status) {
    // Null clears the stored code; any other status keeps its code.
    this.statusByte = status == null ? null : status.getCode();
  }

  @Override
  public String getTriggerName() {
    return triggerName;
  }

  @Override
  public void setTriggerName(String triggerName) {
    this.triggerName = triggerName;
  }

  @Override
  public ReplicaLoadCause getReplicaLoadCause() {
    // Decoded through ReplicaLoadCause.getCauseByCode, the same way as the status.
    return ReplicaLoadCause.getCauseByCode(causeByte);
  }

  @Override
  public void setReplicaLoadCause(ReplicaLoadCause replicaLoadCause) {
    this.causeByte = replicaLoadCause == null ? null : replicaLoadCause.getCode();
  }

  @Override
  public String getInitiatorUuid() {
    return initiatorUuid;
  }

  @Override
  public void setInitiatorUuid(String initiatorUuid) {
    this.initiatorUuid = initiatorUuid;
  }

  /** The user who asked to cancel the sync, if anyone did. */
  public String getCancelledBy() {
    return cancelledBy;
  }

  public void setCancelledBy(String cancelledBy) {
    this.cancelledBy = cancelledBy;
  }

  @Override
  public boolean getIsRetry() {
    return isRetry;
  }

  @Override
  public void setIsRetry(boolean isRetry) {
    this.isRetry = isRetry;
  }

  @Override
  public boolean getUsedRollingSync() {
    return usedRollingSync;
  }

  @Override
  public void setUsedRollingSync(boolean usedRollingSync) {
    this.usedRollingSync = usedRollingSync;
  }

  @Override
  public boolean getRollingSyncEnabled() {
    return rollingSyncEnabled;
  }

  @Override
  public void setRollingSyncEnabled(boolean rollingSyncEnabled) {
    this.rollingSyncEnabled = rollingSyncEnabled;
  }

  /** The index run of the synced data that followed this sync, if any. */
  public RecordIndexEvent getRecordIndexEvent() {
    return recordIndexEvent;
  }

  public void setRecordIndexEvent(RecordIndexEvent recordIndexEvent) {
    this.recordIndexEvent = recordIndexEvent;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ReplicaLoadEventImpl)) {
      return false;
    }
    ReplicaLoadEventImpl that = (ReplicaLoadEventImpl) o;
    // Compares status and cause by their stored codes rather than decoded enums, and leaves out
    // the lazy recordIndexEvent. Two unsaved events with null ids and otherwise equal fields are
    // equal.
    return isRetry == that.isRetry && usedRollingSync == that.usedRollingSync
        && rollingSyncEnabled == that.rollingSyncEnabled && Objects.equals(id, that.id)
        && Objects.equals(recordTypeUuid, that.recordTypeUuid) && Objects.equals(startTimeMs, that.startTimeMs)
        && Objects.equals(endTimeMs, that.endTimeMs) && Objects.equals(totalSourceRows, that.totalSourceRows)
        && Objects.equals(totalSourceRowsToSync, that.totalSourceRowsToSync)
        && Objects.equals(replicaRowsWritten, that.replicaRowsWritten)
        && Objects.equals(totalSyncedRows, that.totalSyncedRows) && Objects.equals(rowsSynced, that.rowsSynced)
        && Objects.equals(statusByte, that.statusByte) && Objects.equals(causeByte, that.causeByte)
        && Objects.equals(triggerName, that.triggerName) && Objects.equals(initiatorUuid, that.initiatorUuid)
        && Objects.equals(cancelledBy, that.cancelledBy);
  }

  @Override
  public int hashCode() {
    // Uses a subset of the fields that equals compares, so equal events always hash alike.
    // Changing the id, times, status or cause while the event sits in a HashSet or serves as a map
    // key hides it from lookups.
    return Objects.hash(id, recordTypeUuid, startTimeMs, endTimeMs, statusByte, causeByte);
  }

  @Override
  public String toString() {
    // Shows the decoded status and cause through their getters rather than the raw bytes.
    return "ReplicaLoadEvent[id=" + id + ", recordTypeUuid=" + recordTypeUuid + ", status=" + getStatus()
        + ", cause=" + getReplicaLoadCause() + ", start=" + startTimeMs + ", end=" + endTimeMs + "]";
  }
}
