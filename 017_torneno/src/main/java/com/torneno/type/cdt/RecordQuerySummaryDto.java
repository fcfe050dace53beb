/*
 * Carries the timings, origin and outcome of one monitored record query as a mutable bean of
 * twelve properties. All of them are boxed numbers or strings, so any of them may be null. The
 * setters accept any value without checks, and the inherited toTypedValue converts the bean under
 * the RecordQuerySummaryDto name held in QNAME.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** The summary of one monitored record query. */
@XmlType(name = "RecordQuerySummaryDto")
public class RecordQuerySummaryDto extends GeneratedCdt {
  /**
   * Shares its local name with the XmlType annotation and is returned by dataTypeName.
   */
  public static final QName QNAME = new QName(Type.NAMESPACE, "RecordQuerySummaryDto");

  private String queryUuid;
  /**
   * Held as a Double, so it can be null and can carry a fractional part; this class does not fix
   * its unit.
   */
  private Double startTime;
  /**
   * Both timings are boxed Integers, so a missing timing stays null instead of reading as zero.
   */
  private Integer executionTime;
  private Integer waitTime;
  /**
   * Null when no error code was set; the class attaches no meaning to any particular code.
   */
  private String errorCode;
  private String issuer;
  private String traceId;
  private String topDesignObjectUuid;
  private String currentDesignObjectUuid;
  private String recordTypeUuid;
  private String querySource;
  /**
   * An Integer, while RecordQueryDetailsDto's id is a Long, so comparing the two needs a widening
   * conversion.
   */
  private Integer queryDetailsId;

  public RecordQuerySummaryDto(TypeService typeService) {
    super(typeService);
  }

  @Override
  protected QName dataTypeName() {
    return QNAME;
  }

  public String getQueryUuid() {
    return queryUuid;
  }

  public void setQueryUuid(String queryUuid) {
    this.queryUuid = queryUuid;
  }

  public Double getStartTime() {
    return startTime;
  }

  public void setStartTime(Double startTime) {
    this.startTime = startTime;
  }

  public Integer getExecutionTime() {
    return executionTime;
  }

  public void setExecutionTime(Integer executionTime) {
    this.executionTime = executionTime;
  }

  public Integer getWaitTime() {
    return waitTime;
  }

  public void setWaitTime(Integer waitTime) {
    this.waitTime = waitTime;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getIssuer() {
    return issuer;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public String getTraceId() {
    return traceId;
  }

  public void setTraceId(String traceId) {
    this.traceId = traceId;
  }

  public String getTopDesignObjectUuid() {
    return topDesignObjectUuid;
  }

  public void setTopDesignObjectUuid(String topDesignObjectUuid) {
    this.topDesignObjectUuid = topDesignObjectUuid;
  }

  public String getCurrentDesignObjectUuid() {
    return currentDesignObjectUuid;
  }

  public void setCurrentDesignObjectUuid(String currentDesignObjectUuid) {
    this.currentDesignObjectUuid = currentDesignObjectUuid;
  }

  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  public void setRecordTypeUuid(String recordTypeUuid) {
    this.recordTypeUuid = recordTypeUuid;
  }

  public String getQuerySource() {
    return querySource;
  }

  public void setQuerySource(String querySource) {
    this.querySource = querySource;
  }

  public Integer getQueryDetailsId() {
    return queryDetailsId;
  }

  public void setQueryDetailsId(Integer queryDetailsId) {
    // Stores the id as given; nothing checks that a details record with this id exists.
    this.queryDetailsId = queryDetailsId;
  }
}
