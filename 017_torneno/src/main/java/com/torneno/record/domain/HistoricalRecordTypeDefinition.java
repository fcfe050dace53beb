/*
 * Maps one saved version of a record type definition to JPA in record_type_history: the record
 * type's uuid and id, its name, the serialized definition as unbounded text, who created the
 * version and when. Rows are indexed by uuid so all versions of one record type can be looked up
 * together. Getters serve the read-only history view and setters fill a row before it is saved.
 */
package com.torneno.record.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A saved version of a record type definition, stored in record_type_history.
 */
@Entity
@Table(name = "record_type_history", indexes = @Index(name = "idx_rt_history_uuid", columnList = "uuid"))
public class HistoricalRecordTypeDefinition implements ReadOnlyHistoricalRecordTypeDefinition {
  /**
   * Identity column: the id is assigned by the database on insert and stays null until then.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Required on every row; the index on this column serves lookups of one record type's versions.
   */
  @Column(name = "uuid", nullable = false)
  private String uuid;
  /**
   * A plain id column rather than a mapped relation, so a history row loads without its record
   * type and keeps its value even if that row changes.
   */
  @Column(name = "rt_id")
  private Long recordTypeId;
  @Column(name = "name")
  private String name;
  @Column(name = "definition", columnDefinition = "text")
  private String definition;
  @Column(name = "created_by")
  private String createdBy;
  /**
   * TIMESTAMP keeps both date and time of day of the version's creation.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "created_ts")
  private Date createdAt;

  public HistoricalRecordTypeDefinition() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public Long getRecordTypeId() {
    return recordTypeId;
  }

  public void setRecordTypeId(Long recordTypeId) {
    this.recordTypeId = recordTypeId;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  @Override
  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  @Override
  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }
}
