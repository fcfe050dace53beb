/*
 * Carries the facts about one record write or delete for aggregation: the names and node
 * identifier it came from, its operation and source kinds, whether it succeeded, and its execute
 * time, with the total time held by the base class.
 */
package com.torneno.record.persist.monitoring;

import com.torneno.common.monitoring.LoggingData;

class RecordOperationsLoggingData extends LoggingData {
    public enum OpType {WRITE, DELETE}
    public enum SourceType {PROCESS_NODE, FUNCTION}
    private final String processModelName;
    private final String nodeName;
    /**
     * Null for operations not run from a process node, which is how the source becomes FUNCTION.
     */
    private final String nodeUuid;
    private final OpType operationType;
    private final SourceType sourceType;
    private final boolean succeeded;
    private final long executeTime;

    public RecordOperationsLoggingData(String processModelName, String nodeName, String nodeUuid, OpType operationType, SourceType sourceType, boolean succeeded, long executeTime, long totalTime) {
        // The total time goes to the base class, which exposes it through getTotalTime; only the
        // execute time is stored here.
        super(totalTime);
        this.processModelName = processModelName;
        this.nodeName = nodeName;
        this.nodeUuid = nodeUuid;
        this.operationType = operationType;
        this.sourceType = sourceType;
        this.succeeded = succeeded;
        this.executeTime = executeTime;
    }

    public String getProcessModelName() {
        return processModelName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeUuid() {
        return nodeUuid;
    }

    public OpType getOperationType() {
        return operationType;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public long getExecuteTime() {
        return executeTime;
    }
}
