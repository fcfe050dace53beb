/*
 * Accumulates timing and success counts for record write and delete operations under one set of
 * identifying names, and exposes them as named columns for monitoring output. Each logging event
 * passed to recordData feeds two timing metrics and the counters, and getValueForColumn then reads
 * identity fields or derived statistics by column name. The nested column enum carries per-column
 * visibility flags for trace, summary and details output. The two layout classes hand that full
 * column set to the base layout together with a monitoring level. reset clears all accumulated
 * values while keeping the identity fields.
 */
package com.torneno.record.persist.monitoring;

import com.torneno.common.monitoring.AggregatedData;
import com.torneno.common.monitoring.Metric;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RecordOperationsAggregatedData extends AggregatedData<RecordOperationsLoggingData> {

    private final String processModelName;
    private final String operationType;
    private final String source;
    private final String nodeName;
    /**
     * Counters are AtomicLong so concurrent recordData calls never lose increments; updates across
     * different fields are still separate steps, so a reader may see them out of step.
     */
    private final AtomicLong totalCount = new AtomicLong();
    private final AtomicLong successCount = new AtomicLong();
    private final Metric totalTime = new Metric();
    private final Metric executeTime = new Metric();

    public RecordOperationsAggregatedData(String processModelName,  String nodeName, String operationType, String source) {
        this.processModelName = processModelName;
        this.nodeName = nodeName;
        this.operationType = operationType;
        this.source = source;
    }

    public static enum RecordOperationsColumn implements AggregatedColumn {
        /**
         * Identity columns are shown in trace and details output but not in summary; the statistic
         * columns below are shown in summary and details but not in trace.
         */
        PROCESS_MODEL_NAME("Process Model Name", true, false, true),
        NODE_NAME("Node Name", true, false, true),
        OPERATION_TYPE("Operation Type", true, false, true),
        SOURCE("Source", true, false, true),
        TOTAL_COUNT("Total Count", false, true, true),
        SUCCESS_COUNT("Success Count", false, true, true),
        FAILURE_COUNT("Failure Count", false, true, true),
        TOTAL_MEAN("Mean Total Time (ms)", false, true, true),
        EXECUTE_MEAN("Mean Execute Time (ms)", false, true, true),
        TOTAL_MIN("Minimum Total Time (ms)", false, true, true),
        TOTAL_MAX("Maximum Total Time (ms)", false, true, true),
        EXECUTE_MIN("Minimum Execute Time (ms)", false, true, true),
        EXECUTE_MAX("Maximum Execute Time (ms)", false, true, true);

        private final String label;
        private final boolean showInTrace;
        private final boolean showInSummary;
        private final boolean showInDetails;

        private RecordOperationsColumn(String label, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
            this.label = label;
            this.showInTrace = showInTrace;
            this.showInSummary = showInSummary;
            this.showInDetails = showInDetails;
        }

        @Override public String getColumnName() {
            return label;
        }

        @Override public boolean isShownInTrace() {
            return showInTrace;
        }

        @Override public boolean isShownInSummary() {
            return showInSummary;
        }

        @Override public boolean isShownInDetails() {
            return showInDetails;
        }
    }

    public void reset() {
        totalTime.reset();
        executeTime.reset();
        totalCount.set(0);
        successCount.set(0);
    }

    @Override public void recordData(RecordOperationsLoggingData loggingData) {
        totalTime.record(loggingData.getTotalTime());
        executeTime.record(loggingData.getExecuteTime());
        totalCount.incrementAndGet();
        // Success is counted only for events that report success; failures are never stored and
        // are derived in getValueForColumn instead.
        if (loggingData.isSucceeded()) {
            successCount.incrementAndGet();
        }
    }

    public static class SummaryLayout extends AbstractLogLayout {
        public SummaryLayout() {
            super(RecordOperationsColumn.values(), MonitoringLevel.SUMMARY);
        }
    }

    public static class DetailsLayout extends AbstractLogLayout {
        public DetailsLayout() {
            super(RecordOperationsColumn.values(), MonitoringLevel.DETAILS);
        }
    }

    public Object getValueForColumn(String column) {
        // The argument must be a constant name such as TOTAL_MEAN, not its display label;
        // Enum.valueOf throws IllegalArgumentException for any other string.
        switch(RecordOperationsColumn.valueOf(column)) {
            case PROCESS_MODEL_NAME: return processModelName;
            case NODE_NAME: return nodeName;
            case OPERATION_TYPE: return operationType;
            case SOURCE: return source;
            case TOTAL_COUNT: return totalTime.getCount();
            case SUCCESS_COUNT: return successCount.get();
            // Failures are derived rather than stored: with a total-time count of 10 and 7
            // successes this returns 3.
            case FAILURE_COUNT: return totalTime.getCount() - successCount.get();
            case TOTAL_MEAN: return totalTime.getMean();
            case EXECUTE_MEAN: return executeTime.getMean();
            case TOTAL_MIN: return totalTime.getMin();
            case TOTAL_MAX: return totalTime.getMax();
            case EXECUTE_MIN: return executeTime.getMin();
            case EXECUTE_MAX: return executeTime.getMax();
            default: return null;
        }
    }

    @Override
    public boolean isEmpty() {
        // Emptiness follows the total-time metric, which gets exactly one record per recordData
        // call.
        return totalTime.getCount() == 0;
    }

    @Override
    public List<Object> getTraceLine(RecordOperationsLoggingData loggingData) {
        return null;
    }

    @Override
    public AggregatedColumn[] getColumns() {
        return RecordOperationsColumn.values();
    }

}
