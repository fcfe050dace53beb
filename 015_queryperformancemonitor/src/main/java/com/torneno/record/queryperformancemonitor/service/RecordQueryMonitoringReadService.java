/*
 * Reads stored query summaries filtered by an ImmutableDictionary and paged, and fetches
 * QueryParameters by details id in two variants, the second named unstripped.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.record.query.QueryParameters;
import com.torneno.suiteapi.common.paging.PagingInfo;

public interface RecordQueryMonitoringReadService {

    /**
     * The key names mirror RecordQuerySummaryCriteriaBuilder's fields, for example
     * "executionTimeLowerBoundMs" beside executionTimeLowerBound, with the Ms suffix on the four
     * time-bound keys. Interface constants are implicitly public static final.
     */
    String UUID_KEYWORD = "uuid";
    String ERROR_CODE_KEYWORD = "errorCode";
    String ERROR_CODE_NULL_KEYWORD = "errorCodeIsNull";
    String TRACE_ID_KEYWORD = "traceId";
    String TRACE_ID_EXACT_KEYWORD = "traceIdExact";
    String START_TIME_KEYWORD = "startTime";
    String END_TIME_KEYWORD = "endTime";
    String EXECUTION_TIME_LOWER_BOUND_KEYWORD = "executionTimeLowerBoundMs";
    String EXECUTION_TIME_UPPER_BOUND_KEYWORD = "executionTimeUpperBoundMs";
    String WAIT_TIME_LOWER_BOUND_KEYWORD = "waitTimeLowerBoundMs";
    String WAIT_TIME_UPPER_BOUND_KEYWORD = "waitTimeUpperBoundMs";
    String WAIT_TIME_UNAVAILABLE_KEYWORD = "waitTimeOnlyUnavailable";
    String COMPONENT_KEYWORD = "components";
    String TOP_LEVEL_INTERFACE_UUIDS = "topLevelInterfaceUuids";
    String RULE_UUIDS = "ruleUuids";
    String ISSUERS = "issuers";
    String ISSUER_UUID_KEYWORD = "issuerUuid";
    String RECORD_TYPE_UUIDS = "recordTypeUuids";


    /**
     * Returns RecordQuerySummaryData, which carries one page of rows with a separate total count.
     */
    RecordQuerySummaryData getQuerySummaries(final ImmutableDictionary filters, final PagingInfo pagingInfo);

    QueryParameters getQueryParameters(final Long id);

    QueryParameters getUnstrippedQueryParameters(final Long id);
}
