/*
 * Serves read-only lookups for the query performance monitor. A filter dictionary is turned into a
 * summary criteria builder, and getQuerySummaries uses that one builder twice against the summary
 * DAO: once for the total count and once for the requested page, returning both together. The two
 * parameter lookups load one stored details row by id and pass its JSON text to the converter;
 * they differ only in which conversion method they call. Every traced operation runs inside a
 * debug span that try-with-resources closes even when the DAO or converter throws.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.QueryParameters;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQueryDetails;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;
import com.torneno.record.queryperformancemonitor.persistence.RecordQuerySummaryCriteriaBuilderImpl;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQueryDetailsDao;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryCriteriaBuilder;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryDao;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.List;

public class RecordQueryMonitoringReadServiceImpl implements RecordQueryMonitoringReadService {

    private final RecordQuerySummaryDao summaryDao;
    private final RecordQueryDetailsDao detailsDao;
    private final RecordQueryDetailsJsonConverter jsonConverter;
    private final SafeTracer tracer;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "recordQuerySummaryDao and recordQueryDetailsDao are not being mutated here")
    public RecordQueryMonitoringReadServiceImpl(RecordQuerySummaryDao summaryDao, RecordQueryDetailsDao detailsDao, RecordQueryDetailsJsonConverter jsonConverter, SafeTracer tracer) {
        this.summaryDao = summaryDao;
        this.detailsDao = detailsDao;
        this.jsonConverter = jsonConverter;
        this.tracer = tracer;
    }

    @Override
    public RecordQuerySummaryData getQuerySummaries(ImmutableDictionary filterMap, PagingInfo pagingInfo) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan(
                "RecordQueryMonitoringReadServiceImpl#getQuerySummaries")) {
            // Building the criteria once and sharing it between the count and page queries keeps
            // both filtered the same way, so totalCount describes the same set the page is drawn
            // from.
            final RecordQuerySummaryCriteriaBuilder recordQuerySummaryCriteriaBuilder = createQuerySummaryCriteriaBuilder(
                    filterMap);
            long totalCount;
            // This nested span times only the count query, apart from the outer span that also
            // covers the page fetch.
            try (final CloseableSpan totalCountSpan = tracer.createDebugCloseableSpan(
                    "RecordQueryMonitoringReadServiceImpl#getQuerySummaryTotalCount")) {
                totalCount = summaryDao.getTotalCount(recordQuerySummaryCriteriaBuilder);
            }
            // Only this query receives pagingInfo; the count above runs without it.
            final List<ReadOnlyRecordQuerySummary> data = summaryDao.getRecordQuerySummaries(
                    recordQuerySummaryCriteriaBuilder, pagingInfo);
            return new RecordQuerySummaryData(data, totalCount);
        }
    }

    @Override
    public QueryParameters getQueryParameters(Long queryDetailsId) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan(
                "RecordQueryMonitoringReadServiceImpl#getQueryParameters")) {
            ReadOnlyRecordQueryDetails queryDetails = detailsDao.get(queryDetailsId);
            // Compare getUnstrippedQueryParameters, which calls convertFromJsonWithFilterValues on
            // the same stored text instead.
            return jsonConverter.convertFromJSON(queryDetails.getQueryDetails());
        }
    }

    public QueryParameters getUnstrippedQueryParameters(Long queryDetailsId) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan(
                "RecordQueryMonitoringReadServiceImpl#getUnstrippedQueryParameters")) {
            ReadOnlyRecordQueryDetails queryDetails = detailsDao.get(queryDetailsId);
            return jsonConverter.convertFromJsonWithFilterValues(queryDetails.getQueryDetails());
        }
    }

    /**
     * Translates known dictionary keys into builder settings and ignores keys it does not read.
     * The builder is returned unexecuted for the caller to run queries with.
     */
    public RecordQuerySummaryCriteriaBuilder createQuerySummaryCriteriaBuilder(
            ImmutableDictionary filters) {
        final RecordQuerySummaryCriteriaBuilder builder = new RecordQuerySummaryCriteriaBuilderImpl();
        // Scalar filters are cast directly, so a value of another runtime type throws
        // ClassCastException; an Integer stored under startTime instead of a Double is one
        // example.
        builder.withQueryUuidSearchString((String) filters.getAtKey("uuid"))
               .withErrorCodeSearchString((String) filters.getAtKey("errorCode"))
               .withTraceIdSearchString((String) filters.getAtKey("traceId"))
               .withTraceIdExactString((String) filters.getAtKey("traceIdExact"))
               .withIssuerUuidSearchStringCE((String) filters.getAtKey("issuerUuid"))
               .withStartTimeEpochMs((Double) filters.getAtKey("startTime"))
               .withEndTimeEpochMs((Double) filters.getAtKey("endTime"));

        // List filters are applied only when present and non-empty. The stored value must be a
        // String array for the cast to succeed.
        if (isNotEmptyList(filters, "topLevelInterfaceUuids")) {
            builder.withTopLevelInterfaceUuids(
                    Arrays.asList((String[]) filters.getAtKey("topLevelInterfaceUuids")));
        }

        if (isNotEmptyList(filters, "ruleUuids")) {
            builder.withRuleUuids(Arrays.asList((String[]) filters.getAtKey("ruleUuids")));
        }

        if (isNotEmptyList(filters, "issuers")) {
            builder.withIssuers(Arrays.asList((String[]) filters.getAtKey("issuers")));
        }

        if (isNotEmptyList(filters, "recordTypeUuids")) {
            builder.withRecordTypeUuids(Arrays.asList((String[]) filters.getAtKey("recordTypeUuids")));
        }

        // Bounds go through getIntegerOrNull, so a missing or empty value passes null to the
        // builder instead of failing.
        builder.withExecutionTimeLowerBound(getIntegerOrNull(filters, "executionTimeLowerBoundMs"));
        builder.withExecutionTimeUpperBound(getIntegerOrNull(filters, "executionTimeUpperBoundMs"));
        builder.withWaitTimeLowerBound(getIntegerOrNull(filters, "waitTimeLowerBoundMs"));
        builder.withWaitTimeUpperBound(getIntegerOrNull(filters, "waitTimeUpperBoundMs"));
        // The flag is read through toString and parsed as an integer. 1 turns it on, any other
        // number such as 0 or 2 turns it off, and non-numeric text throws NumberFormatException.
        // When the key is absent, the setter is not called at all.
        if (filters.getAtKey("waitTimeOnlyUnavailable") != null) {
            builder.withWaitTimeOnlyUnavailable(
                    Integer.parseInt(filters.getAtKey("waitTimeOnlyUnavailable").toString()) == 1);
        }
        // Uses the same parsing as the wait-time flag, where only 1 means true.
        if (filters.getAtKey("errorCodeIsNull") != null) {
            builder.withErrorCodeOnlyNull(Integer.parseInt(filters.getAtKey("errorCodeIsNull").toString()) == 1);
        }
        if (isNotEmptyList(filters, "components")) {
            builder.withComponents(Arrays.asList((String[]) filters.getAtKey("components")));
        }
        return builder;
    }

    private boolean isNotEmptyList(ImmutableDictionary filters, String key) {
        // Presence is checked with getAtKey, but the length comes from the Value returned by get.
        // A key holding an empty array therefore yields false and is skipped.
        return filters.getAtKey(key) != null && filters.get(key).getLength() > 0;
    }

    /**
     * Converts a filter to an Integer through its string form. An absent key or empty text gives
     * null, "250" gives 250, and text like "2.5" throws NumberFormatException.
     */
    private Integer getIntegerOrNull(ImmutableDictionary dictionary, String key) {
        final Value value = dictionary.get(key);
        if (value == null) {
            return null;
        }
        if (!value.toString().isEmpty()) {
            return Integer.parseInt(value.toString());
        }
        return null;
    }
}
