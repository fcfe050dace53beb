/*
 * Turns the outcome of one record write or delete into logging data, logs it as a CSV-capable
 * event at debug level, and passes it to an aggregating collector. recordData derives the
 * operation and source kinds from the write context and takes durations from the metrics. It
 * forwards the data to the collector whether or not debug logging is on. The nested Event class
 * supplies its fields in a fixed column order for CSV output.
 */
package com.torneno.record.persist.monitoring;

import com.torneno.common.logging.HasCsvFields;
import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.service.mutate.Metrics;
import com.torneno.record.service.mutate.RecordWriteContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class RecordOperationsPerformanceLog {

    public static final String LOG4J_CATEGORY = RecordOperationsPerformanceLog.class.getName();
    private static final Logger LOG4J_LOGGER = Logger.getLogger(LOG4J_CATEGORY);

    /**
     * Typed as the generic collector base so recordData depends only on its recordData method; the
     * constructor accepts the record-specific collector.
     */
    private final AggregatedDataCollector<RecordOperationsLoggingData, RecordOperationsAggregatedData, String> recordOperationsAggregatedDataCollector;
    public static class Event implements HasCsvFields {
        public final String processModelName;
        public final String nodeName;
        public final String operationType;
        public final String source;
        public final String result;
        public final long totalTime;
        public final long executeTime;


        public Event(String processModelName, String nodeName, String operationType, String source, String result, long totalTime, long executeTime) {
            this.processModelName = processModelName;
            this.nodeName = nodeName;
            this.operationType = operationType;
            this.source = source;
            this.result = result;
            this.totalTime = totalTime;
            this.executeTime = executeTime;
        }

        @Override
        public List<Object> getCsvFields() {
            // Column order is fixed: model name, node name, operation, source, result, total time,
            // execute time; only the two free-text names are escaped.
            List<Object> fields = new ArrayList<>();
            fields.add(quote(processModelName));
            fields.add(quote(nodeName));
            fields.add(operationType);
            fields.add(source);
            fields.add(result);
            fields.add(totalTime);
            fields.add(executeTime);

            return fields;
        }

        private static String quote(String str) {
            if (str == null) {
                return "";
            }
            // Names are trimmed before escaping, so "  A, B " becomes A, B and escapeCsv then
            // wraps it in double quotes because of the comma; null becomes an empty field.
            str = str.trim();
            return StringEscapeUtils.escapeCsv(str);
        }
    }

    public RecordOperationsPerformanceLog(RecordOperationsAggregatedDataCollector recordOperationsAggregatedDataCollector) {
        this.recordOperationsAggregatedDataCollector = recordOperationsAggregatedDataCollector;
    }

    /**
     * Records the write or delete operation for aggregation and logs it as an event at debug level.
     */
    public void recordData(RecordWriteContext context, Metrics metrics, boolean success) {
        // Only the smart-service write origin counts as a write; every other origin is recorded as
        // a delete.
        RecordOperationsLoggingData.OpType opType = (context.getSourceWriteOrigin() == ReplicaSourceWriteOrigin.SMART_SERVICE_WRITE_RECORDS ? RecordOperationsLoggingData.OpType.WRITE : RecordOperationsLoggingData.OpType.DELETE);
        RecordOperationsLoggingData.SourceType sourceType = (context.getNodeUuid() == null ? RecordOperationsLoggingData.SourceType.FUNCTION : RecordOperationsLoggingData.SourceType.PROCESS_NODE);
        // Execute time is the write duration and total time the total duration; the constructor
        // takes execute time before total time.
        RecordOperationsLoggingData data = new RecordOperationsLoggingData(context.getProcessModelName(), context.getNodeName(), context.getNodeUuid(), opType, sourceType, success, metrics.getWriteDuration(), metrics.getTotalDuration());
        // The guard skips building the Event and its strings when debug is off.
        if (LOG4J_LOGGER.isDebugEnabled()) {
            String operationName = (data.getOperationType() == RecordOperationsLoggingData.OpType.WRITE ? RecordOperationsAggregatedDataCollector.OPTYPE_WRITE_TEXT : RecordOperationsAggregatedDataCollector.OPTYPE_DELETE_TEXT);
            String sourceName = (data.getSourceType() == RecordOperationsLoggingData.SourceType.PROCESS_NODE ? RecordOperationsAggregatedDataCollector.SOURCE_PROCESS_NODE_TEXT : RecordOperationsAggregatedDataCollector.SOURCE_FUNCTION_TEXT);
            LOG4J_LOGGER.debug(new Event(data.getProcessModelName(), data.getNodeName(), operationName, sourceName, data.isSucceeded() ? "Success" : "Failure", data.getTotalTime(), data.getExecuteTime()));
        }
        recordOperationsAggregatedDataCollector.recordData(data);
    }

}
