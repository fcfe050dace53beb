/*
 * A JPA entity for the record_type_sync_stats row of one record type. Its key is the record type's
 * id, which the two-argument constructor assigns; it is never generated. The uuid is kept
 * alongside the id and must be unique. The row count and last-update time are nullable and stay
 * null until a sync sets them through the setters.
 */
package com.torneno.record.domain;

import com.torneno.record.data.domain.SyncStats;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The sync statistics of one record type, keyed by the record type's id: how many rows its last
 * sync wrote and when.
 */
@Entity
@Table(name = "record_type_sync_stats")
public class RecordTypeSyncStats implements SyncStats {
  /**
   * Assigned, not generated, and there is no setter, so a new row must be built with the
   * two-argument constructor.
   */
  @Id
  @Column(name = "rt_id")
  private Long id;
  @Column(name = "rt_uuid", unique = true)
  private String recordTypeUuid;
  /**
   * A time in milliseconds, held as a nullable Long.
   */
  @Column(name = "last_updated_ms")
  private Long lastUpdatedMs;
  @Column(name = "row_count")
  private Integer rowCount;

  /**
   * Used by JPA. Every field stays null until the row is loaded.
   */
  public RecordTypeSyncStats() {
  }

  public RecordTypeSyncStats(Long recordTypeId, String recordTypeUuid) {
    this.id = recordTypeId;
    this.recordTypeUuid = recordTypeUuid;
  }

  @Override
  public Long getId() {
    return id;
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
  public Long getLastUpdatedMs() {
    return lastUpdatedMs;
  }

  @Override
  public void setLastUpdatedMs(Long lastUpdatedMs) {
    this.lastUpdatedMs = lastUpdatedMs;
  }

  @Override
  public Integer getRowCount() {
    return rowCount;
  }

  @Override
  public void setRowCount(Integer rowCount) {
    this.rowCount = rowCount;
  }
}
