/*
 * Maps one dashboard row of a record type to JPA, holding its name, interface, visibility and
 * header expressions as unbounded text columns plus the url stub and an ordered list of related
 * actions. The list is kept in a join table whose idx column stores each action's position, so
 * reordering the Java list reorders the persisted actions. It exposes its getters through the
 * read-only dashboard view, while setters and the related action list stay on this class for the
 * code that edits the configuration.
 */
package com.torneno.record.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * A dashboard (detail view) of a record type: its name, interface, visibility and header
 * expressions, the url stub it is reached by, and the related actions shown on it.
 */
@Entity
@Table(name = "record_type_detail_view")
public class DetailViewCfg implements ReadOnlyDetailViewCfg {
  /** The url stub of the summary dashboard, which every record type with dashboards has. */
  public static final String DEFAULT_URL_STUB = "summary";

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "name_expr", columnDefinition = "text")
  private String nameExpr;
  @Column(name = "ui_expr", columnDefinition = "text")
  private String uiExpr;
  @Column(name = "visibility_expr", columnDefinition = "text")
  private String visibilityExpr;
  @Column(name = "header_expr", columnDefinition = "text")
  private String headerExpr;
  @Column(name = "url_stub")
  private String urlStub;
  /**
   * Many-to-many, so one related action can appear on several dashboards, and deleting a dashboard
   * removes only its join rows, not the actions; idx preserves the order the list holds.
   */
  @ManyToMany
  @JoinTable(name = "record_type_detail_view_ra", joinColumns = @JoinColumn(name = "detail_view_id"),
      inverseJoinColumns = @JoinColumn(name = "related_action_id"))
  @OrderColumn(name = "idx")
  private List<RelatedActionCfg> relatedActionCfgs = new ArrayList<>();

  /**
   * No-argument constructor needed by JPA to instantiate rows; fields stay null and the related
   * action list empty until set or loaded.
   */
  public DetailViewCfg() {
  }

  /** The summary dashboard. */
  public DetailViewCfg(String nameExpr, String uiExpr, String visibilityExpr) {
    // Summary dashboards always get the "summary" stub; the header expression is left null here
    // and must be set separately.
    this(nameExpr, uiExpr, visibilityExpr, DEFAULT_URL_STUB);
  }

  /**
   * Sets the given fields only; headerExpr stays null and id is assigned by the database on
   * insert, as it uses an identity column.
   */
  public DetailViewCfg(String nameExpr, String uiExpr, String visibilityExpr, String urlStub) {
    this.nameExpr = nameExpr;
    this.uiExpr = uiExpr;
    this.visibilityExpr = visibilityExpr;
    this.urlStub = urlStub;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getNameExpr() {
    return nameExpr;
  }

  public void setNameExpr(String nameExpr) {
    this.nameExpr = nameExpr;
  }

  @Override
  public String getUiExpr() {
    return uiExpr;
  }

  public void setUiExpr(String uiExpr) {
    this.uiExpr = uiExpr;
  }

  @Override
  public String getVisibilityExpr() {
    return visibilityExpr;
  }

  public void setVisibilityExpr(String visibilityExpr) {
    this.visibilityExpr = visibilityExpr;
  }

  @Override
  public String getHeaderExpr() {
    return headerExpr;
  }

  public void setHeaderExpr(String headerExpr) {
    this.headerExpr = headerExpr;
  }

  @Override
  public String getUrlStub() {
    return urlStub;
  }

  public void setUrlStub(String urlStub) {
    this.urlStub = urlStub;
  }

  public List<RelatedActionCfg> getRelatedActionCfgs() {
    return relatedActionCfgs;
  }

  /**
   * Replaces the list reference itself, so the caller's list becomes the one JPA tracks and
   * persists with its current order.
   */
  public void setRelatedActionCfgs(List<RelatedActionCfg> relatedActionCfgs) {
    this.relatedActionCfgs = relatedActionCfgs;
  }
}
