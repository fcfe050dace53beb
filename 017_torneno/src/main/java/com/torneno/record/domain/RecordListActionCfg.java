/*
 * A stored record list action: a row in record_type_list_action that names a target by uuid and
 * may carry a visibility expression. It links to its record type through the plain rt_id value in
 * recordTypeId, with no JPA relation. So the owning record type's id must be set by hand before
 * the row is saved.
 */
package com.torneno.record.domain;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A record list action of a record type: a process model started from the record list.
 */
@Entity
@Table(name = "record_type_list_action")
public class RecordListActionCfg implements ReadOnlyRecordAction {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * A random uuid is made for each new instance. When the row is loaded, the stored value replaces
   * it.
   */
  @Column(name = "uuid", unique = true)
  private String uuid = UUID.randomUUID().toString();
  /**
   * A bare id rather than a mapped relation. It stays null until set, and deleting the record type
   * does not cascade to these rows.
   */
  @Column(name = "rt_id")
  private Long recordTypeId;
  @Column(name = "target_uuid")
  private String targetUuid;
  /**
   * A text column, so the expression has no length limit.
   */
  @Column(name = "visibility_expr", columnDefinition = "text")
  private String visibilityExpr;

  public RecordListActionCfg() {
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

  public Long getRecordTypeId() {
    return recordTypeId;
  }

  public void setRecordTypeId(Long recordTypeId) {
    this.recordTypeId = recordTypeId;
  }

  @Override
  public String getTargetUuid() {
    return targetUuid;
  }

  public void setTargetUuid(String targetUuid) {
    this.targetUuid = targetUuid;
  }

  @Override
  public String getVisibilityExpr() {
    return visibilityExpr;
  }

  public void setVisibilityExpr(String visibilityExpr) {
    this.visibilityExpr = visibilityExpr;
  }
}
