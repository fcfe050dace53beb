/*
 * A JPA entity that stores a record type's related action as a target process model uuid plus two
 * expressions. Targets passed in are reduced to their uuid and rebuilt as process model references
 * when read. This table has no record type column of its own. Its rt_id and idx values come from
 * the relatedActionCfgs list mapping in RecordType, which also cascades saves and deletes to these
 * rows.
 */
package com.torneno.record.domain;

import com.torneno.type.refs.ProcessModelRef;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.XmlProcessModelRefAdapter;
import com.google.common.base.Function;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A related action of a record type: a process model started for one record, with a context
 * expression that passes the record to it and a visibility expression.
 */
@Entity
@Table(name = "record_type_related_action")
public class RelatedActionCfg implements ReadOnlyRelatedAction {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Each new instance gets a random uuid. A loaded row replaces it with the stored value.
   */
  @Column(name = "uuid", unique = true)
  private String uuid = UUID.randomUUID().toString();
  @Column(name = "target_uuid")
  private String targetUuid;
  @Column(name = "context_expr", columnDefinition = "text")
  private String contextExpr;
  @Column(name = "visibility_expr", columnDefinition = "text")
  private String visibilityExpr;

  public RelatedActionCfg() {
  }

  /** An action that is always shown (visibility "=true()"), as the admin screens create it. */
  public RelatedActionCfg(Ref<?, String> target, String contextExpr) {
    // Only the target's uuid is kept. A null target leaves targetUuid null.
    setTarget(target);
    this.contextExpr = contextExpr;
    // A literal expression, so new actions start out visible until the visibility is changed.
    this.visibilityExpr = "=true()";
  }

  /** Reads the uuid of the target process model. */
  public static Function<RelatedActionCfg, String> selectTargetUuid() {
    // Tolerates null: a null config maps to a null uuid.
    return cfg -> cfg == null ? null : cfg.getTargetUuid();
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

  /** The target process model. */
  public ProcessModelRef getTarget() {
    // Builds a new reference on every call. It is always a process model reference, whatever kind
    // of reference was passed to setTarget.
    return targetUuid == null ? null : new XmlProcessModelRefAdapter.ProcessModelRefImpl(targetUuid);
  }

  public void setTarget(Ref<?, String> target) {
    // The target's id is dropped, so getTarget rebuilds a reference from the uuid alone.
    this.targetUuid = target == null ? null : target.getUuid();
  }

  @Override
  public String getTargetUuid() {
    return targetUuid;
  }

  @Override
  public String getContextExpr() {
    return contextExpr;
  }

  public void setContextExpr(String contextExpr) {
    this.contextExpr = contextExpr;
  }

  @Override
  public String getVisibilityExpr() {
    return visibilityExpr;
  }

  public void setVisibilityExpr(String visibilityExpr) {
    this.visibilityExpr = visibilityExpr;
  }
}
