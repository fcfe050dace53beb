/*
 * Maps one row of the record_index_event table through JPA, with the id generated by the database
 * on insert and the status enum kept as its byte code, converted in both directions by getStatus
 * and setStatus. The end time has no constructor argument and is set only through its setter.
 * Equality and hashing cover every stored column, the id included.
 */
package com.torneno.record.recordindexevent;

import java.util.Objects;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One indexing run of a record type's synced data (for search), which a sync's load event may
 * refer to. The status is stored by its code in {@code statusByte}.
 */
@Entity
@Table(name = RecordIndexEvent.TABLE_NAME)
public class RecordIndexEvent {
  public static final String TABLE_NAME = "record_index_event";

  /**
   * Null until the row is inserted, because the identity column generates it; since equals and
   * hashCode include it, an event's hash changes once it is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "record_type_uuid", nullable = false)
  private String recordTypeUuid;

  /**
   * Holds the status's byte code, e.g. 2 for RUNNING; getStatus maps it back and gives null for a
   * code that no status has.
   */
  @Column(name = "status", nullable = false)
  private Byte statusByte;

  @Column(name = "start_time_ms")
  private Long startTimeMs;

  @Column(name = "end_time_ms")
  private Long endTimeMs;

  public RecordIndexEvent() {
  }

  public RecordIndexEvent(String recordTypeUuid, RecordIndexEventStatus status, Long startTimeMs) {
    this.recordTypeUuid = recordTypeUuid;
    setStatus(status);
    this.startTimeMs = startTimeMs;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  public void setRecordTypeUuid(String recordTypeUuid) {
    this.recordTypeUuid = recordTypeUuid;
  }

  public RecordIndexEventStatus getStatus() {
    return RecordIndexEventStatus.getByCode(statusByte);
  }

  public void setStatus(RecordIndexEventStatus status) {
    // A null status is stored as a null code rather than rejected.
    this.statusByte = status == null ? null : status.getCode();
  }

  public Long getStartTimeMs() {
    return startTimeMs;
  }

  public void setStartTimeMs(Long startTimeMs) {
    this.startTimeMs = startTimeMs;
  }

  public Long getEndTimeMs() {
    return endTimeMs;
  }

  public void setEndTimeMs(Long endTimeMs) {
    this.endTimeMs = endTimeMs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RecordIndexEvent)) {
      return false;
    }
    RecordIndexEvent that = (RecordIndexEvent) o;
    // Compares the raw status codes, so two events with the same unknown code are equal even
    // though both report a null status.
    return Objects.equals(id, that.id) && Objects.equals(recordTypeUuid, that.recordTypeUuid)
        && Objects.equals(statusByte, that.statusByte) && Objects.equals(startTimeMs, that.startTimeMs)
        && Objects.equals(endTimeMs, that.endTimeMs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, recordTypeUuid, statusByte, startTimeMs, endTimeMs);
  }
}
