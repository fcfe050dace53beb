package com.torneno.record.query.monitoring;

import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AggregatedDataCollectorType;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class QueryRecordTypeAggregateDataCollector
  extends AggregatedDataCollector<QueryRecordTypeEvaluationLoggingData, QueryRecordTypeAggregateData, String> {
  /**
   * These fields are static, so every collector instance shares one summary and one details map.
   */
  private static final QueryRecordTypeAggregateData summaryData = new QueryRecordTypeAggregateData();
  /**
   * Not final, so getAndResetDetailsData can swap in a new map.
   */
  private static ConcurrentHashMap<String, QueryRecordTypeAggregateData> detailedData = new ConcurrentHashMap<>();

  /**
   * Records each entry in the trace log, the summaryData and the detailedData keyed by record type.
   *
   */
  @Override
  public void recordData(QueryRecordTypeEvaluationLoggingData loggingData) {

    // Logging functionality related to the trace level of performance logging.
    logTraceLevelData(loggingData);
    // Trace logging runs first, then the overall summary, then the per-record-type entry.
    summaryData.recordData(loggingData);
    recordDetailedData(loggingData.getRecordTypeUuid(), loggingData);
  }

  /**
   * This is used for the logging capabilities relating to trace level
   * @param loggingData to be recorded
   */
  private void logTraceLevelData(QueryRecordTypeEvaluationLoggingData loggingData) {
    Logger traceLogger = AggregatedDataCollectorType.QUERY_RECORD_TYPE.getTraceLogger();
    // The guard avoids building the trace list when debug output is off.
    if (traceLogger.isDebugEnabled()) {
      traceLogger.debug(summaryData.getTraceLine(loggingData));
    }
  }

  /**
   * Retrieve the current metrics summed over all record types.
   */
  @Override
  public QueryRecordTypeAggregateData getSummaryData() {
    return summaryData;
  }

  /**
   * Get all metrics entity objects that are being logged individually
   */
  public ConcurrentHashMap<String, QueryRecordTypeAggregateData> getDetailsData() {
    return detailedData;
  }

  /**
   * Get the metrics for all individually logged objects and reset them
   */
  protected ConcurrentHashMap<String, QueryRecordTypeAggregateData> getAndResetDetailsData() {
    // Swaps in an empty map and hands back the old one. The caller gets everything recorded since
    // the previous swap, and summaryData is not reset here.
    ConcurrentHashMap<String, QueryRecordTypeAggregateData> oldDetailedData = detailedData;
    detailedData = new ConcurrentHashMap<String, QueryRecordTypeAggregateData>();
    return oldDetailedData;
  }

  /**
   * Create new metrics entity object for individual logging
   */
  @Override
  protected QueryRecordTypeAggregateData createNewAggregatedData(
    String key,
    QueryRecordTypeEvaluationLoggingData loggingData) {
    return new QueryRecordTypeAggregateData(key);
  }
}
