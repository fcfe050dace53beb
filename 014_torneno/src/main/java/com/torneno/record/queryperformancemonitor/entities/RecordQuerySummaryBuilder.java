/*
 * Assembles RecordQuerySummary instances through fluent setters, each storing one field and
 * returning this builder for chaining. build() passes all twelve fields positionally to the
 * RecordQuerySummary constructor. A preset of fixed values for tests is available through
 * withDefaultTestValues, which needs only the query UUID.
 */
package com.torneno.record.queryperformancemonitor.entities;

import com.torneno.common.query.RecordQuerySource;

public class RecordQuerySummaryBuilder {
    /**
     * Fixed placeholder values applied by withDefaultTestValues. Only queryUuid varies per call,
     * so summaries built from the preset differ only in that field.
     */
    private static final Long TEST_DEFAULT_START_TIME = 1L;
    private static final Integer TEST_DEFAULT_EXECUTION_TIME = 1;
    private static final Integer TEST_DEFAULT_WAIT_TIME = 1;
    private static final String TEST_DEFAULT_ERROR_CODE = "error-code";
    private static final String TEST_DEFAULT_ISSUER = "admin.user";
    private static final String TEST_DEFAULT_TRACE_ID = "trace-id";
    private static final String TEST_DEFAULT_TOP_DESIGN_OBJECT_UUID = "top-design-object-uuid";
    private static final String TEST_DEFAULT_CURRENT_DESIGN_OBJECT_UUID = "current-design-object-uuid";
    private static final String TEST_DEFAULT_RECORD_TYPE_UUID = "record-type-uuid";
    /**
     * Stored in the source's string form, matching the String type that withQuerySource accepts.
     */
    private static final String TEST_DEFAULT_QUERY_SOURCE = RecordQuerySource.QUERY_RECORD_TYPE.getSourceString();
    private static final Integer TEST_DEFAULT_QUERY_DETAILS_ID = 1;

    /**
     * Every field starts null and is never defaulted here, so any field without a with-call
     * reaches the RecordQuerySummary constructor as null.
     */
    private String queryUuid;
    private Long startTime;
    private Integer executionTime;
    private Integer waitTime;
    private String errorCode;
    private String issuer;
    private String traceId;
    private String topDesignObjectUuid;
    private String currentDesignObjectUuid;
    private String recordTypeUuid;
    private String querySource;
    private Integer queryDetailsId;

    public RecordQuerySummaryBuilder withQueryUuid(String queryUuid) {
        this.queryUuid = queryUuid;
        return this;
    }

    public RecordQuerySummaryBuilder withStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public RecordQuerySummaryBuilder withExecutionTime(Integer executionTime) {
        this.executionTime = executionTime;
        return this;
    }

    public RecordQuerySummaryBuilder withWaitTime(Integer waitTime) {
        this.waitTime = waitTime;
        return this;
    }

    public RecordQuerySummaryBuilder withErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public RecordQuerySummaryBuilder withIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public RecordQuerySummaryBuilder withTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public RecordQuerySummaryBuilder withTopDesignObjectUuid(String topDesignObjectUuid) {
        this.topDesignObjectUuid = topDesignObjectUuid;
        return this;
    }

    public RecordQuerySummaryBuilder withCurrentDesignObjectUuid(String currentDesignObjectUuid) {
        this.currentDesignObjectUuid = currentDesignObjectUuid;
        return this;
    }

    public RecordQuerySummaryBuilder withRecordTypeUuid(String recordTypeUuid) {
        this.recordTypeUuid = recordTypeUuid;
        return this;
    }

    public RecordQuerySummaryBuilder withQuerySource(String querySource) {
        this.querySource = querySource;
        return this;
    }

    public RecordQuerySummaryBuilder withQueryDetailsId(Integer queryDetailsId) {
        this.queryDetailsId = queryDetailsId;
        return this;
    }

    /**
     * Sets the preset values on the builder returned by RecordQuerySummary.builder() and returns
     * that builder; this instance's own fields are not assigned. Callers must therefore chain from
     * the return value: new
     * RecordQuerySummaryBuilder().withDefaultTestValues("q1").withWaitTime(5).build() keeps every
     * default except waitTime, which becomes 5.
     */
    public RecordQuerySummaryBuilder withDefaultTestValues(String queryUuid) {
        return RecordQuerySummary.builder()
                .withQueryUuid(queryUuid)
                .withStartTime(TEST_DEFAULT_START_TIME)
                .withExecutionTime(TEST_DEFAULT_EXECUTION_TIME)
                .withWaitTime(TEST_DEFAULT_WAIT_TIME)
                .withErrorCode(TEST_DEFAULT_ERROR_CODE)
                .withIssuer(TEST_DEFAULT_ISSUER)
                .withTraceId(TEST_DEFAULT_TRACE_ID)
                .withTopDesignObjectUuid(TEST_DEFAULT_TOP_DESIGN_OBJECT_UUID)
                .withCurrentDesignObjectUuid(TEST_DEFAULT_CURRENT_DESIGN_OBJECT_UUID)
                .withRecordTypeUuid(TEST_DEFAULT_RECORD_TYPE_UUID)
                .withQuerySource(TEST_DEFAULT_QUERY_SOURCE)
                .withQueryDetailsId(TEST_DEFAULT_QUERY_DETAILS_ID);
    }

    /**
     * The arguments are positional and eight of them are Strings, so their order must match the
     * RecordQuerySummary constructor exactly; swapping two of them still compiles. The result is
     * exposed only through the ReadOnlyRecordQuerySummary type.
     */
    public ReadOnlyRecordQuerySummary build() {
        return new RecordQuerySummary(
                this.queryUuid,
                this.startTime,
                this.executionTime,
                this.waitTime,
                this.errorCode,
                this.issuer,
                this.traceId,
                this.topDesignObjectUuid,
                this.currentDesignObjectUuid,
                this.recordTypeUuid,
                this.querySource,
                this.queryDetailsId
        );
    }
}
