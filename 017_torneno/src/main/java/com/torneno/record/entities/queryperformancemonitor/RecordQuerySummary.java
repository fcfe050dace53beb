/*
 * Maps one summary row for each monitored query, keyed by the query's own uuid, with start_time
 * indexed. The copy constructor builds a storable row from any read-only summary, and the query
 * source is turned from its string into a RecordQuerySource byte on the way in and back into a
 * string on the way out. queryDetailsId is a plain column, not a mapped relation, so it is never
 * checked against record_query_details.
 */
package com.torneno.record.entities.queryperformancemonitor;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;
import com.torneno.record.queryperformancemonitor.service.RecordQueryOrigin;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * The stored summary of one monitored record query: when and how long it ran, who ran it from
 * which design objects, its outcome, and the id of its stored details. The query source is
 * stored as the byte of its {@link RecordQuerySource}.
 */
@Entity
@Table(name = "record_query_summary", indexes = @Index(name = "idx_rqs_start_time", columnList = "start_time"))
public class RecordQuerySummary implements ReadOnlyRecordQuerySummary {
  /**
   * Not generated, so the uuid must be set, through the copy constructor, before the row is saved.
   */
  @Id
  @Column(name = "query_uuid", length = 64)
  private String queryUuid;
  @Column(name = "start_time")
  private Long startTime;
  @Column(name = "execution_time")
  private Integer executionTime;
  @Column(name = "wait_time")
  private Integer waitTime;
  @Column(name = "error_code")
  private String errorCode;
  @Column(name = "issuer")
  private String issuer;
  @Column(name = "trace_id")
  private String traceId;
  @Column(name = "top_design_object_uuid")
  private String topDesignObjectUuid;
  @Column(name = "current_design_object_uuid")
  private String currentDesignObjectUuid;
  @Column(name = "record_type_uuid")
  private String recordTypeUuid;
  /**
   * Only the source's byte is stored, so a source string that RecordQuerySource does not know
   * cannot be read back as it was given.
   */
  @Column(name = "query_source")
  private Byte querySourceByte;
  /**
   * A plain number with no JPA relation to RecordQueryDetails, so nothing here checks that the row
   * exists.
   */
  @Column(name = "query_details_id")
  private Integer queryDetailsId;
  /**
   * Stored by constant name in a column of at most 16 characters.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "query_origin", length = 16)
  private RecordQueryOrigin queryOrigin;

  public RecordQuerySummary() {
  }

  /** A copy of the summary, to be stored. */
  public RecordQuerySummary(ReadOnlyRecordQuerySummary summary) {
    this.queryUuid = summary.getQueryUuid();
    this.startTime = summary.getStartTime();
    this.executionTime = summary.getExecutionTime();
    this.waitTime = summary.getWaitTime();
    this.errorCode = summary.getErrorCode();
    this.issuer = summary.getIssuer();
    this.traceId = summary.getTraceId();
    this.topDesignObjectUuid = summary.getTopDesignObjectUuid();
    this.currentDesignObjectUuid = summary.getCurrentDesignObjectUuid();
    this.recordTypeUuid = summary.getRecordTypeUuid();
    // Goes through the setter so the string is stored as its byte, with unknown strings stored as
    // the other source.
    setQuerySource(summary.getQuerySource());
    this.queryDetailsId = summary.getQueryDetailsId();
    this.queryOrigin = summary.getQueryOrigin();
  }

  @Override
  public String getQueryUuid() {
    return queryUuid;
  }

  @Override
  public Long getStartTime() {
    return startTime;
  }

  @Override
  public Integer getExecutionTime() {
    return executionTime;
  }

  @Override
  public Integer getWaitTime() {
    return waitTime;
  }

  @Override
  public String getErrorCode() {
    return errorCode;
  }

  @Override
  public String getIssuer() {
    return issuer;
  }

  @Override
  public String getTraceId() {
    return traceId;
  }

  @Override
  public String getTopDesignObjectUuid() {
    return topDesignObjectUuid;
  }

  @Override
  public String getCurrentDesignObjectUuid() {
    return currentDesignObjectUuid;
  }

  @Override
  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  /** The source string of the stored query source, or null when none or unknown. */
  @Override
  public String getQuerySource() {
    // A null byte, or a byte that fromSourceByte does not map to any source, gives null.
    RecordQuerySource source = querySourceByte == null ? null : RecordQuerySource.fromSourceByte(querySourceByte);
    return source == null ? null : source.getSourceString();
  }

  /** Stores the source by its byte; an unknown source string is stored as the other source. */
  public void setQuerySource(String querySource) {
    // A null source stays null and is not turned into the other source.
    if (querySource == null) {
      this.querySourceByte = null;
      return;
    }
    RecordQuerySource source = RecordQuerySource.getRecordQuerySource(querySource);
    // For example, a string that getRecordQuerySource does not recognise is stored as
    // OTHER_SOURCE's byte, so getQuerySource later returns OTHER_SOURCE's source string instead of
    // the original one.
    this.querySourceByte = (source == null ? RecordQuerySource.OTHER_SOURCE : source).getSourceByte();
  }

  @Override
  public Integer getQueryDetailsId() {
    return queryDetailsId;
  }

  public void setQueryDetailsId(Integer queryDetailsId) {
    this.queryDetailsId = queryDetailsId;
  }

  /**
   * Set only by the copy constructor, since this class has no setter for it.
   */
  @Override
  public RecordQueryOrigin getQueryOrigin() {
    return queryOrigin;
  }
}
