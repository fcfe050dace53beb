/*
 * Maps a record type's search config, with SearchFieldCfg child rows joined by search_cfg_id from
 * this side and loaded in orderIdx order. Both property sources are stored as byte codes and
 * converted to and from RecordTypePropertySource in their getters and setters, with null kept as
 * null. getRecordTypeSearchFieldCfgs exposes the live child list, so changes made through it are
 * cascaded on save, while getRecordTypeSearchFieldCfgsReadOnly gives a snapshot.
 */
package com.torneno.record.entities;

import com.torneno.core.expr.ExpressionTransformationState;
import com.torneno.record.domain.RecordTypePropertySource;
import com.torneno.record.recordtypesearch.ReadOnlyRecordTypeSearchField;
import com.torneno.record.recordtypesearch.RecordTypeSearch;
import com.torneno.record.recordtypesearch.RecordTypeSearchField;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The search config of a record type: where its searched fields and its placeholder text come
 * from, and the searched fields in order. Sources are stored by their byte codes.
 */
@Entity
@Table(name = "record_type_search_cfg")
public class RecordTypeSearchCfg implements RecordTypeSearch {

  /** One searched field: the query info that names it, and its position. */
  @Entity(name = "RecordTypeSearchFieldCfg")
  @Table(name = "record_type_search_field_cfg")
  public static class SearchFieldCfg implements RecordTypeSearchField {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "query_info", columnDefinition = "text")
    private String queryInfo;
    /**
     * Sets the order in which the parent loads its search fields; nothing here keeps these values
     * unique or consecutive.
     */
    @Column(name = "order_idx")
    private Long orderIdx;

    public SearchFieldCfg() {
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
    public String getQueryInfo() {
      return queryInfo;
    }

    @Override
    public void setQueryInfo(String queryInfo) {
      this.queryInfo = queryInfo;
    }

    @Override
    public Long getOrderIdx() {
      return orderIdx;
    }

    @Override
    public void setOrderIdx(Long orderIdx) {
      this.orderIdx = orderIdx;
    }
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "rt_id")
  private Long recordTypeId;
  /**
   * The byte code of a RecordTypePropertySource, or null when no source is set.
   */
  @Column(name = "search_fields_src")
  private Byte searchFieldsSrcByte;
  @Column(name = "placeholder_src")
  private Byte placeholderSrcByte;
  @Column(name = "placeholder", columnDefinition = "text")
  private String placeholder;
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "search_cfg_id")
  @OrderBy("orderIdx")
  private List<SearchFieldCfg> recordTypeSearchFieldCfgs = new ArrayList<>();
  @Transient
  private ExpressionTransformationState expressionTransformationState = ExpressionTransformationState.STORED;

  public RecordTypeSearchCfg() {
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  public Long getRecordTypeId() {
    return recordTypeId;
  }

  public void setRecordTypeId(Long recordTypeId) {
    this.recordTypeId = recordTypeId;
  }

  @Override
  public RecordTypePropertySource getSearchFieldsSrc() {
    // A null byte returns null; any other byte is converted with RecordTypePropertySource.valueOf.
    return searchFieldsSrcByte == null ? null : RecordTypePropertySource.valueOf(searchFieldsSrcByte);
  }

  @Override
  public void setSearchFieldsSrc(RecordTypePropertySource searchFieldsSrc) {
    // A null source is stored as a null byte, so it reads back as null.
    this.searchFieldsSrcByte = searchFieldsSrc == null ? null : searchFieldsSrc.getCode();
  }

  @Override
  public RecordTypePropertySource getPlaceholderSrc() {
    return placeholderSrcByte == null ? null : RecordTypePropertySource.valueOf(placeholderSrcByte);
  }

  @Override
  public void setPlaceholderSrc(RecordTypePropertySource placeholderSrc) {
    this.placeholderSrcByte = placeholderSrc == null ? null : placeholderSrc.getCode();
  }

  @Override
  public String getPlaceholder() {
    return placeholder;
  }

  @Override
  public void setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
  }

  /** Whether the expressions are held in their stored form or their display form. */
  public ExpressionTransformationState getExpressionTransformationState() {
    return expressionTransformationState;
  }

  public void setExpressionTransformationState(ExpressionTransformationState expressionTransformationState) {
    this.expressionTransformationState = expressionTransformationState;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends RecordTypeSearchField> List<T> getRecordTypeSearchFieldCfgs() {
    // Returns the live list rather than a copy, through an unchecked cast, so every element is a
    // SearchFieldCfg whatever T the caller picks, and changes made through it are saved with this
    // config.
    return (List<T>) (List<?>) recordTypeSearchFieldCfgs;
  }

  @Override
  public ImmutableList<ReadOnlyRecordTypeSearchField> getRecordTypeSearchFieldCfgsReadOnly() {
    // A copy taken now, so later changes to the live list do not show in it.
    return ImmutableList.copyOf(recordTypeSearchFieldCfgs);
  }
}
