/*
 * Immutable record of one record type query evaluation: its elapsed time, record type, design
 * object, search flag and query id. It is created only through the nested builder because the
 * constructor is private. The aggregate data reads these getters for trace lines and keys detailed
 * metrics by record type.
 */
package com.torneno.record.query.monitoring;

import com.torneno.common.monitoring.LoggingData;

/**
 * The {@link QueryRecordTypeEvaluationLoggingData} object functions as a data holder for key data points
 * collected from a query record type evaluation.
 *
 */
public final class QueryRecordTypeEvaluationLoggingData extends LoggingData {
  private final String recordTypeUuid;
  private final String designObjectUuid;
  private final boolean hasSearch;
  private final String queryUuid;

  private QueryRecordTypeEvaluationLoggingData(
    long totalTime,
    String recordTypeUuid,
    String designObjectUuid,
    boolean hasSearch,
    String queryUuid) {
    // Elapsed time is kept by the LoggingData parent, where the aggregates read it through
    // getTotalTime.
    super(totalTime);
    this.recordTypeUuid = recordTypeUuid;
    this.designObjectUuid = designObjectUuid;
    this.hasSearch = hasSearch;
    this.queryUuid = queryUuid;
  }

  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  public String getDesignObjectUuid() {
    return designObjectUuid;
  }

  public boolean getHasSearch() {
    return hasSearch;
  }

  public String getQueryUuid() {
    return queryUuid;
  }

  /**
   * Any field left unset keeps its Java default, so time is 0, the flag is false and the
   * identifiers are null. build does no checks and can be called more than once.
   */
  public static class QueryRecordTypeEvaluationLoggingDataBuilder {
    private long totalTime;
    private String recordTypeUuid;
    private String designObjectUuid;
    private boolean hasSearch;
    private String queryUuid;

    public QueryRecordTypeEvaluationLoggingDataBuilder totalTime(long totalTime) {
      this.totalTime = totalTime;
      return this;
    }

    public QueryRecordTypeEvaluationLoggingDataBuilder recordTypeUuid(String recordTypeUuid) {
      this.recordTypeUuid = recordTypeUuid;
      return this;
    }

    public QueryRecordTypeEvaluationLoggingDataBuilder designObjectUuid(String designObjectUuid) {
      this.designObjectUuid = designObjectUuid;
      return this;
    }

    public QueryRecordTypeEvaluationLoggingDataBuilder hasSearch(boolean hasSearch) {
      this.hasSearch = hasSearch;
      return this;
    }

    public QueryRecordTypeEvaluationLoggingDataBuilder queryUuid(String queryUuid) {
      this.queryUuid = queryUuid;
      return this;
    }

    public QueryRecordTypeEvaluationLoggingData build() {
      return new QueryRecordTypeEvaluationLoggingData(
        this.totalTime,
        this.recordTypeUuid,
        this.designObjectUuid,
        this.hasSearch,
        this.queryUuid);
    }
  }
}
