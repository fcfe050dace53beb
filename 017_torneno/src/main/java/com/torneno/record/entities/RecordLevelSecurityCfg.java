/*
 * Maps one row of record_type_rls_rules through JPA to the read-only security rule interface, with
 * a plain setter beside each getter. The rule points at its record type by numeric id only, not by
 * an object reference, so the entity carries no record type data of its own.
 */
package com.torneno.record.entities;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A record-level security rule of a record type, stored in record_type_rls_rules: the users it
 * applies to (membership filter) see the records that its data filter selects. Rules apply in
 * order.
 */
@Entity
@Table(name = "record_type_rls_rules")
public class RecordLevelSecurityCfg implements ReadOnlyRecordLevelSecurity {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "uuid", nullable = false, unique = true)
  private String uuid;
  @Column(name = "rt_id")
  private Long recordTypeId;
  /**
   * Both filters are kept as unparsed text in text columns; nothing here reads or checks them.
   */
  @Column(name = "membership_filter", columnDefinition = "text")
  private String membershipFilter;
  @Column(name = "data_filter", columnDefinition = "text")
  private String dataFilter;
  /**
   * A primitive, so a rule made without an order index has 0, just as an unset isActive is false.
   */
  @Column(name = "order_idx")
  private int orderIdx;
  @Column(name = "is_active")
  private boolean isActive;

  /**
   * No-argument constructor for JPA; every field starts null, zero or false.
   */
  public RecordLevelSecurityCfg() {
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
  public String getMembershipFilter() {
    return membershipFilter;
  }

  public void setMembershipFilter(String membershipFilter) {
    this.membershipFilter = membershipFilter;
  }

  @Override
  public String getDataFilter() {
    return dataFilter;
  }

  public void setDataFilter(String dataFilter) {
    this.dataFilter = dataFilter;
  }

  @Override
  public int getOrderIdx() {
    return orderIdx;
  }

  public void setOrderIdx(int orderIdx) {
    this.orderIdx = orderIdx;
  }

  @Override
  public boolean getIsActive() {
    return isActive;
  }

  public void setIsActive(boolean isActive) {
    this.isActive = isActive;
  }
}
