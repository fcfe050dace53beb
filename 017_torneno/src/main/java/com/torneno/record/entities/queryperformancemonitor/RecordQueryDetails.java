/*
 * Maps a monitored query's parameters, stored as JSON text, together with a SHA-256 hash kept in
 * an indexed column of up to 64 characters, so a row can be looked up by hash and shared by every
 * summary whose query had the same parameters.
 */
package com.torneno.record.entities.queryperformancemonitor;

import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQueryDetails;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * The stored parameters of a monitored record query, as JSON, with their SHA-256 hash; summaries
 * of queries with the same parameters share one row.
 */
@Entity
@Table(name = "record_query_details", indexes = @Index(name = "idx_rqd_sha256", columnList = "query_details_sha256"))
public class RecordQueryDetails implements ReadOnlyRecordQueryDetails {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;
  @Column(name = "query_details", columnDefinition = "text")
  private String queryDetails;
  /**
   * The 64-character limit fits a SHA-256 digest written as hex.
   */
  @Column(name = "query_details_sha256", length = 64)
  private String queryDetailsSha256;

  public RecordQueryDetails() {
  }

  /**
   * The hash is neither computed nor checked here, so the caller must pass the one that matches
   * the text; id stays null until the row is inserted.
   */
  public RecordQueryDetails(String queryDetails, String queryDetailsSha256) {
    this.queryDetails = queryDetails;
    this.queryDetailsSha256 = queryDetailsSha256;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getQueryDetails() {
    return queryDetails;
  }

  public void setQueryDetails(String queryDetails) {
    this.queryDetails = queryDetails;
  }

  @Override
  public String getQueryDetailsSha256() {
    return queryDetailsSha256;
  }

  public void setQueryDetailsSha256(String queryDetailsSha256) {
    this.queryDetailsSha256 = queryDetailsSha256;
  }
}
