/*
 * An immutable summary of one monitored record query. It is filled once, through its
 * twelve-argument constructor or the builder, and is then only read through getters. Every field
 * is a wrapper type or a String, so any of them may be null, and the constructor accepts all of
 * them without checks.
 */
package com.torneno.record.queryperformancemonitor.entities;

import com.torneno.record.queryperformancemonitor.service.RecordQueryOrigin;

/**
 * The summary of one monitored record query as a plain value (the stored form is
 * {@link com.torneno.record.entities.queryperformancemonitor.RecordQuerySummary}).
 */
public class RecordQuerySummary implements ReadOnlyRecordQuerySummary {
  /**
   * Identifies the query. Nothing here checks that it is set or unique.
   */
  private final String queryUuid;
  private final Long startTime;
  private final Integer executionTime;
  private final Integer waitTime;
  private final String errorCode;
  private final String issuer;
  private final String traceId;
  private final String topDesignObjectUuid;
  private final String currentDesignObjectUuid;
  private final String recordTypeUuid;
  private final String querySource;
  /**
   * Numeric, unlike the other identifiers, which are Strings.
   */
  private final Integer queryDetailsId;

  /**
   * Parameter order must match the fields. Most parameters are Strings, so a swapped uuid or
   * identifier would compile and be stored without complaint.
   */
  public RecordQuerySummary(String queryUuid, Long startTime, Integer executionTime, Integer waitTime, String errorCode,
      String issuer, String traceId, String topDesignObjectUuid, String currentDesignObjectUuid, String recordTypeUuid,
      String querySource, Integer queryDetailsId) {
    this.queryUuid = queryUuid;
    this.startTime = startTime;
    this.executionTime = executionTime;
    this.waitTime = waitTime;
    this.errorCode = errorCode;
    this.issuer = issuer;
    this.traceId = traceId;
    this.topDesignObjectUuid = topDesignObjectUuid;
    this.currentDesignObjectUuid = currentDesignObjectUuid;
    this.recordTypeUuid = recordTypeUuid;
    this.querySource = querySource;
    this.queryDetailsId = queryDetailsId;
  }

  /**
   * Each call returns a fresh builder, an alternative to passing all twelve arguments in order.
   */
  public static RecordQuerySummaryBuilder builder() {
    return new RecordQuerySummaryBuilder();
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

  @Override
  public String getQuerySource() {
    return querySource;
  }

  @Override
  public Integer getQueryDetailsId() {
    return queryDetailsId;
  }

  /** Not known for a summary built this way. */
  @Override
  public RecordQueryOrigin getQueryOrigin() {
    // Always null whatever was passed in, since the constructor has no origin parameter.
    return null;
  }
}
