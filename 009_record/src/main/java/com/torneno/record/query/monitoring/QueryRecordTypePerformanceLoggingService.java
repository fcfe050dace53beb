/*
 * Forwards each evaluation record to the injected collector, which logs it at trace level and adds
 * it to summary and per-record-type metrics.
 */
package com.torneno.record.query.monitoring;

import com.torneno.common.monitoring.AggregatedDataCollector;

/**
 * This class passes query record type evaluation data to the aggregated data collector.
 *
 */
public class QueryRecordTypePerformanceLoggingService {
  /**
   * Typed as the generic collector base, while the constructor accepts only the record type
   * collector.
   */
  private final AggregatedDataCollector<
    QueryRecordTypeEvaluationLoggingData, QueryRecordTypeAggregateData, String
    > queryRecordTypeAggregatedDataCollector;

  public QueryRecordTypePerformanceLoggingService(
    QueryRecordTypeAggregateDataCollector queryRecordTypeAggregateDataCollector) {
    this.queryRecordTypeAggregatedDataCollector = queryRecordTypeAggregateDataCollector;
  }

  public void recordEvaluationData(QueryRecordTypeEvaluationLoggingData data) {
    queryRecordTypeAggregatedDataCollector.recordData(data);
  }
}
