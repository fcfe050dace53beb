package com.torneno.record.query.monitoring;

import com.torneno.common.monitoring.AggregatedData;
import com.torneno.common.monitoring.Metric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The {@link QueryRecordTypeAggregateData} object functions as a data holder for storing performance logging
 * related to a specific query Record Type. It extends {@link AggregatedData}.
 *
 */
public class QueryRecordTypeAggregateData extends AggregatedData<QueryRecordTypeEvaluationLoggingData> {
  /**
   * Empty for the summary instance made by the no-argument constructor.
   */
  private final String recordTypeUuid;
  /**
   * Counted in recordData and cleared in reset, while the TOTAL_COUNT column reads the count kept
   * by totalTime.
   */
  private final AtomicLong totalCount = new AtomicLong();
  private final Metric totalTime = new Metric();

  /**
   *  Enum used to store what metrics to display in the platform logs as well as the monitoring view.
   *  There are 3 main attributes that can be set for each label:
   *    - showInTrace: (boolean) logs the item in the trace level platform logs
   *    - showInSummary: (boolean) shows the item in the summary view of the performance logging section
   *    - showInDetails: (boolean) shows the item in the detailed view of the performance logging section
   */
  public enum QueryRecordTypeAggregateColumn implements AggregatedData.AggregatedColumn {
    /**
     * Declaration order sets column order wherever values() is iterated. For example, a trace line
     * is record type, evaluation time, design object, has search, query uuid.
     */
    RECORD_TYPE_UUID("Record Type Uuid", true, false, true),
    EVALUATION_TIME("Evaluation Time (ms)", true, false, false),
    TOTAL_COUNT("Total Count", false, true, true),
    TOTAL_MEAN("Mean Time (ms)", false, true, true),
    TOTAL_MIN("Minimum Time (ms)", false, true, true),
    TOTAL_MAX("Maximum Time (ms)", false, true, true),
    DESIGN_OBJECT("Design Object Uuid", true, false, false),
    HAS_SEARCH("Has Search", true, false, false),
    QUERY_UUID("Query Uuid", true, false, false);

    private final String label;
    private final boolean showInTrace;
    private final boolean showInSummary;
    private final boolean showInDetails;

    QueryRecordTypeAggregateColumn(String label, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
      this.label = label;
      this.showInTrace = showInTrace;
      this.showInSummary = showInSummary;
      this.showInDetails = showInDetails;
    }

    /**
     * Gets the column name which can be used in the UI
     *
     * @return columnName
     */
    public String getColumnName() {
      return label;
    }

    /**
     * Identify if the column should be logged in the trace logs
     *
     * @return showInTrace
     */
    public boolean isShownInTrace() {
      return showInTrace;
    }

    /**
     * Identify if the column should be used in the summary view
     *
     * @return showInSummary
     */
    public boolean isShownInSummary() {
      return showInSummary;
    }

    /**
     * Identify if the column should be used in the details view
     *
     * @return showInDetails
     */
    public boolean isShownInDetails() {
      return showInDetails;
    }
  }

  public QueryRecordTypeAggregateData(String recordTypeUuid) {
    this.recordTypeUuid = recordTypeUuid;
  }

  /**
   * Used for the single summary instance that aggregates every record type.
   */
  public QueryRecordTypeAggregateData() {
    this.recordTypeUuid = "";
  }

  /**
   * Resets the collected metrics
   */
  public void reset() {
    // Both counters must be cleared, because isEmpty and the TOTAL_COUNT column read totalTime.
    totalTime.reset();
    totalCount.set(0);
  }

  /**
   * Records data from logging and adds to the total counts 
   */
  @Override
  public void recordData(QueryRecordTypeEvaluationLoggingData loggingData) {
    totalCount.incrementAndGet();
    totalTime.record(loggingData.getTotalTime());
  }

  /**
   * Custom getter method for grabbing the needed values 
   * when creating log lines
   */
  public Object getValueForColumn(String column) {
    // The argument must be the constant name, not its label, or valueOf throws
    // IllegalArgumentException. Trace-only columns fall through to null.
    switch (QueryRecordTypeAggregateColumn.valueOf(column)) {
      case RECORD_TYPE_UUID:
        return this.recordTypeUuid;
      case TOTAL_COUNT:
        return this.totalTime.getCount();
      case TOTAL_MEAN:
        return this.totalTime.getMean();
      case TOTAL_MAX:
        return this.totalTime.getMax();
      case TOTAL_MIN:
        return this.totalTime.getMin();
      default:
        return null;
    }
  }

  /**
   * Checks the metric that is updated in recordData to decide whether any data was recorded.
   */
  public boolean isEmpty() {
    // This is true after reset and before the first recordData call.
    return this.totalTime.getCount() == 0;
  }

  /**
   * Returns all the columns that could be used for logging/persisting data
   */
  public AggregatedColumn[] getColumns() {
    return QueryRecordTypeAggregateColumn.values();
  }

  /**
   * Returns the trace line for printing out data when trace level is used
   */
  @Override
  public List<Object> getTraceLine(QueryRecordTypeEvaluationLoggingData loggingData) {
    // Values come from the given logging data, not from this aggregate, so any instance yields the
    // same line for the same input.
    List<Object> traceLine = new ArrayList<Object>();
    for (QueryRecordTypeAggregateColumn column : QueryRecordTypeAggregateColumn.values()) {
      if (column.isShownInTrace()) {
        switch (column) {
          case RECORD_TYPE_UUID:
            traceLine.add(loggingData.getRecordTypeUuid());
            break;
          case EVALUATION_TIME:
            traceLine.add(loggingData.getTotalTime());
            break;
          case DESIGN_OBJECT:
            traceLine.add(loggingData.getDesignObjectUuid());
            break;
          case HAS_SEARCH:
            traceLine.add(loggingData.getHasSearch());
            break;
          case QUERY_UUID:
            traceLine.add(loggingData.getQueryUuid());
            break;
          default:
            break;
        }
      }
    }
    return traceLine;
  }

  /**
   * Creates a layout used for the summary level
   */
  public static class SummaryLayout extends AbstractLogLayout {
    public SummaryLayout() {
      super(QueryRecordTypeAggregateColumn.values(), MonitoringLevel.SUMMARY);
    }
  }

  /**
   * Creates a layout used for the trace level
   */
  public static class TraceLayout extends AbstractLogLayout {
    public TraceLayout() {
      super(QueryRecordTypeAggregateColumn.values(), MonitoringLevel.TRACE);
    }
  }

  /**
   * Creates a layout used for the details level
   */
  public static class DetailsLayout extends AbstractLogLayout {
    public DetailsLayout() {
      super(QueryRecordTypeAggregateColumn.values(), MonitoringLevel.DETAILS);
    }
  }
}
