package com.torneno.record.persist.monitoring;

import com.torneno.common.monitoring.AggregatedDataCollector;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Aggregates record operation logging data into summary data and per process node details data.
 */
public class RecordOperationsAggregatedDataCollector extends AggregatedDataCollector<RecordOperationsLoggingData, RecordOperationsAggregatedData, String> {

    /**
     * This field is static, so every collector instance shares one summary bucket. Its identifying
     * columns all read "summary".
     */
    private static final RecordOperationsAggregatedData summaryData = new RecordOperationsAggregatedData("summary", "summary", "summary", "summary");
    private static ConcurrentHashMap<String, RecordOperationsAggregatedData> detailedData = new ConcurrentHashMap<>();
    private static final String LABEL_SEPARATOR = "?"; // This results in label = processModelName?nodeName?nodeUuid?operationType
    static final String OPTYPE_WRITE_TEXT = "Write";
    static final String OPTYPE_DELETE_TEXT = "Delete";
    static final String SOURCE_FUNCTION_TEXT = "Function";
    static final String SOURCE_PROCESS_NODE_TEXT= "Process Node";

    @Override
    public void recordData(RecordOperationsLoggingData loggingData) {
        // Every operation reaches the summary, including function-sourced ones, before the
        // process-node filter below.
        summaryData.recordData(loggingData);

        /*
         * Detailed data is only recorded for operations coming from a process node.
         */
        String processModelName = loggingData.getProcessModelName();
        String nodeName = loggingData.getNodeName();
        String nodeUuid = loggingData.getNodeUuid();
        String operationType = operationTypeText(loggingData);
        if (loggingData.getSourceType() == RecordOperationsLoggingData.SourceType.PROCESS_NODE) {
            // For example, "Model?Node?abc?Write". Because the node UUID is part of the key, two
            // nodes with the same name in one model stay in separate buckets.
            String label = processModelName+LABEL_SEPARATOR+nodeName+LABEL_SEPARATOR+nodeUuid + LABEL_SEPARATOR + operationType;
            recordDetailedData(label, loggingData);
        }
    }

    @Override
    public RecordOperationsAggregatedData getSummaryData() {
        return summaryData;
    }

    @Override
    public ConcurrentHashMap<String, RecordOperationsAggregatedData> getDetailsData() {
        return detailedData;
    }

    /**
     * This swaps in a fresh map, so later recordData calls fill the new map. The returned map
     * holds only what was recorded before the swap.
     */
    protected ConcurrentHashMap<String, RecordOperationsAggregatedData> getAndResetDetailsData(){
        ConcurrentHashMap<String, RecordOperationsAggregatedData> oldDetailedData = detailedData;
        detailedData = new ConcurrentHashMap<String, RecordOperationsAggregatedData>();
        return oldDetailedData;
    }

    protected RecordOperationsAggregatedData createNewAggregatedData(String key, RecordOperationsLoggingData loggingData) {
        // The columns are taken from the logging data, since names may contain the separator.
        // The node UUID only keeps keys distinct and is not kept as a column. The source is
        // always Process Node because only process-node operations get detailed keys.
        return new RecordOperationsAggregatedData(loggingData.getProcessModelName(), loggingData.getNodeName(),
                operationTypeText(loggingData), SOURCE_PROCESS_NODE_TEXT);
    }

    private static String operationTypeText(RecordOperationsLoggingData loggingData) {
        return loggingData.getOperationType() == RecordOperationsLoggingData.OpType.WRITE ? OPTYPE_WRITE_TEXT : OPTYPE_DELETE_TEXT;
    }
}
