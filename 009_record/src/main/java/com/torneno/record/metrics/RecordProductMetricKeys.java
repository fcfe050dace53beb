package com.torneno.record.metrics;

/**
 * Product metric keys related to Records and semantic queries
 */
public final class RecordProductMetricKeys {
    /**
     * The key for the metric that measures the number of calls to the query function
     */
    public static final String QUERY_EXECUTED = "records.queryExecuted";
    /**
     * The key for the metric that measures the number of calls to the query function
     * which hit a synced record type
     */
    public static final String QUERY_EXECUTED_SYNCED = QUERY_EXECUTED + ".synced";
    /**
     * The key for the metric that measures the number of calls to the query function
     * which hit an RDBMS record replica source
     */
    public static final String QUERY_EXECUTED_SOURCE_SYNC_RDMBS = QUERY_EXECUTED + ".source.sync.rdbms";
    /**
     * The key for the metric that measures the number of calls to the query function
     * which hit a Salesforce record replica source
     */
    public static final String QUERY_EXECUTED_SOURCE_SYNC_SALESFORCE = QUERY_EXECUTED + ".source.sync.salesforce";
    /**
     * The key for the metric that measures the number of calls to the query function
     * which hit a record replica source from another web service
     */
    public static final String QUERY_EXECUTED_SOURCE_SYNC_OTHER_WEB_SERVICE = QUERY_EXECUTED + ".source.sync.otherWebService";
    /**
     * The key for the metric that measures the number of calls to the query function
     * which hit a user record replica source.
     */
    public static final String QUERY_EXECUTED_SYNCED_USER = QUERY_EXECUTED + ".source.sync.user";
    /**
     * The key for the metric counting query function calls from a looping function in a records backed record source expression.
     */
    public static final String RBR_EXPRESSION_QUERY_IN_LOOP = "record.recordsBackedRecord.qrtInLoopingFunctionSourceExpression";
    /**
     * The key for the metric counting source expressions of records backed records with more than five query function calls.
     */
    public static final String RBR_EXPRESSION_MANY_QUERY_CALLS = "record.recordsBackedRecord.moreThanFiveQrtCallsSourceExpression";
    /**
     * The key for the metric counting records backed records called in the query function.
     */
    public static final String RBR_EXPRESSION_QUERY_RBR = "record.recordsBackedRecord.calledInQrt";
    /**
     * The key for accumulating the number of fields the Record Type Discovery algorithm generated.
     */
    public static final String RV_RECORD_DISCOVERED_FIELDS = "records.queryExecuted.fromRvRecordDiscovery.fieldsCount";

    /**
     * The key for accumulating the number of fields the record type had after Record Type Discovery algorithm post-processing.
     */
    public static final String RV_RECORD_DISCOVERED_FIELDS_POST_PROCESSING = "records.queryExecuted.fromRvRecordDiscovery.fieldsCountPostProcessing";

    /**
     * Most query keys are derived from QUERY_EXECUTED, so renaming it renames all of them. The two
     * RV keys spell the prefix out literally and would not follow such a change. The RBR keys use
     * the singular "record." prefix instead of "records.".
     */
    private RecordProductMetricKeys() {
        // This class should not be instantiated.
    }
}
