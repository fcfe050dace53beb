/*
 * Maps one record field config of a record type to JPA: the source field it points at, an optional
 * related record field uuid, and, when marked as a facet, its exclusivity, display order, facet
 * type, label, default option, option expression and visibility. The facet options it owns are
 * kept as an ordered child list cascaded with it, so saving or deleting a field config saves or
 * deletes its options. The nested comparator sorts configs by their facet order index, and the
 * read-only view exposes only the id, name, source reference and related field uuid.
 */
package com.torneno.record.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * The config of one record field of a record type: the source field it refers to and, when it is
 * a facet (user filter), how the facet is labelled, ordered and split into options.
 */
@Entity
@Table(name = "record_type_field_cfg")
public class FieldCfg implements ReadOnlyFieldCfg {

  /** Where a facet's options come from. */
  public enum FacetType {
    /** Options configured one by one, each a closed condition. */
    CUSTOM_BUCKETS_CLOSED,
    /** Options computed by an expression. */
    EXPRESSION
  }

  /** Orders field configs by their facet order index. */
  public static class FieldFacetOrderComparator implements Comparator<FieldCfg> {
    /**
     * Sorts ascending by facet order index; equal indexes compare as 0, so their relative order
     * depends on the sorting algorithm used (List.sort is stable and keeps input order).
     */
    @Override
    public int compare(FieldCfg a, FieldCfg b) {
      // Integer.compare avoids the overflow that subtracting two large indexes could cause.
      return Integer.compare(a.getFacetOrderIndex(), b.getFacetOrderIndex());
    }
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Lazy owner link stored in rt_id; reading it outside an open persistence context may fail to
   * load.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rt_id")
  private RecordType recordType;
  @Column(name = "name")
  private String name;
  /**
   * Source reference is limited to 1000 characters by the column length.
   */
  @Column(name = "source_ref", length = 1000)
  private String sourceRef;
  @Column(name = "related_record_field_uuid")
  private String relatedRecordFieldUuid;
  /**
   * Primitive, non-null column: rows default to false when not set, so a field is only a facet
   * when explicitly marked.
   */
  @Column(name = "is_facet", nullable = false)
  private boolean facet;
  @Column(name = "is_exclusive_facet", nullable = false)
  private boolean exclusiveFacet;
  /**
   * Position among facets used by the comparator; defaults to 0, so unset configs all tie.
   */
  @Column(name = "facet_order_idx", nullable = false)
  private int facetOrderIndex;
  /**
   * Stored by constant name; null when the field is not a facet or the type was never set.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "facet_type", length = 32)
  private FacetType facetType;
  @Column(name = "facet_label_expr", columnDefinition = "text")
  private String facetLabelExpr;
  @Column(name = "default_option_expr", columnDefinition = "text")
  private String defaultOptionExpr;
  @Column(name = "facet_expr", columnDefinition = "text")
  private String facetExpr;
  @Column(name = "visibility_expr", columnDefinition = "text")
  private String visibilityExpr;
  /**
   * The options' table holds field_cfg_id and idx; cascade ALL persists and deletes options with
   * this config, and orphanRemoval deletes an option's row when it is removed from this list.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "field_cfg_id")
  @OrderColumn(name = "idx")
  private List<FacetOptionCfg> facetOptions = new ArrayList<>();

  /**
   * No-argument constructor for JPA; the option list starts empty and booleans false.
   */
  public FieldCfg() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public RecordType getRecordType() {
    return recordType;
  }

  public void setRecordType(RecordType recordType) {
    this.recordType = recordType;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getSourceRef() {
    return sourceRef;
  }

  public void setSourceRef(String sourceRef) {
    this.sourceRef = sourceRef;
  }

  @Override
  public String getRelatedRecordFieldUuid() {
    return relatedRecordFieldUuid;
  }

  public void setRelatedRecordFieldUuid(String relatedRecordFieldUuid) {
    this.relatedRecordFieldUuid = relatedRecordFieldUuid;
  }

  public boolean isFacet() {
    return facet;
  }

  public void setFacet(boolean facet) {
    this.facet = facet;
  }

  public boolean isExclusiveFacet() {
    return exclusiveFacet;
  }

  public void setExclusiveFacet(boolean exclusiveFacet) {
    this.exclusiveFacet = exclusiveFacet;
  }

  public int getFacetOrderIndex() {
    return facetOrderIndex;
  }

  public void setFacetOrderIndex(int facetOrderIndex) {
    this.facetOrderIndex = facetOrderIndex;
  }

  public FacetType getFacetType() {
    return facetType;
  }

  public void setFacetType(FacetType facetType) {
    this.facetType = facetType;
  }

  public String getFacetLabelExpr() {
    return facetLabelExpr;
  }

  public void setFacetLabelExpr(String facetLabelExpr) {
    this.facetLabelExpr = facetLabelExpr;
  }

  public String getDefaultOptionExpr() {
    return defaultOptionExpr;
  }

  public void setDefaultOptionExpr(String defaultOptionExpr) {
    this.defaultOptionExpr = defaultOptionExpr;
  }

  public String getFacetExpr() {
    return facetExpr;
  }

  public void setFacetExpr(String facetExpr) {
    this.facetExpr = facetExpr;
  }

  public String getVisibilityExpr() {
    return visibilityExpr;
  }

  public void setVisibilityExpr(String visibilityExpr) {
    this.visibilityExpr = visibilityExpr;
  }

  public List<FacetOptionCfg> getFacetOptions() {
    return facetOptions;
  }

  public void setFacetOptions(List<FacetOptionCfg> facetOptions) {
    this.facetOptions = facetOptions;
  }
}
