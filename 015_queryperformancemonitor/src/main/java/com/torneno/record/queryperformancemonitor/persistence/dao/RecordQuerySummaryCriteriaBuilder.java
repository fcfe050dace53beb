/*
 * Collects optional filters for reading stored query summaries through chained with-methods, each
 * storing one value and returning this same builder. A concrete subclass turns the collected
 * fields into a Hibernate DetachedCriteria in build. A with-call therefore has to happen before
 * build for its value to reach the criteria.
 */
package com.torneno.record.queryperformancemonitor.persistence.dao;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

@SuppressFBWarnings(value = { "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "EI_EXPOSE_REP2" })
public abstract class RecordQuerySummaryCriteriaBuilder {
    // Scalar filter fields stay null until their with-method is called, and passing null to a
    // with-method sets them back to null.
    protected String queryUuidSearchString;
    protected Long startTimeEpochMs;
    protected Long endTimeEpochMs;
    protected Integer executionTimeLowerBound;
    protected Integer executionTimeUpperBound;
    protected Integer waitTimeLowerBound;
    protected Integer waitTimeUpperBound;
    protected Boolean waitTimeOnlyUnavailable;
    protected String errorCodeSearchString;
    protected Boolean errorCodeOnlyNull;
    // List filters start as empty lists, but their with-methods store the caller's list reference
    // itself, null included, so later changes to that list are seen by the builder.
    protected List<String> issuers = new ArrayList<>();
    protected String issuerUuidSearchStringCE;
    protected String traceIdSearchString;
    protected String traceIdExactString;
    protected List<String> topLevelInterfaceUuids = new ArrayList<>();
    protected List<String> ruleUuids = new ArrayList<>();
    protected List<String> recordTypeUuids = new ArrayList<>();
    protected List<String> components = new ArrayList<>();

    public RecordQuerySummaryCriteriaBuilder withQueryUuidSearchString(String queryUuidSearchString) {
        this.queryUuidSearchString = queryUuidSearchString;
        return this;
    }

    // Converts the Double with longValue, which drops the fraction toward zero: 1700000000000.9
    // becomes 1700000000000, and null stays null. Whole epoch-millisecond values below 2^53 pass
    // through exactly.
    public RecordQuerySummaryCriteriaBuilder withStartTimeEpochMs(Double startTimeEpochMs) {
        this.startTimeEpochMs = startTimeEpochMs == null ? null : startTimeEpochMs.longValue();
        return this;
    }

    // Same truncating conversion as the start time, so 250.7 is stored as 250.
    public RecordQuerySummaryCriteriaBuilder withEndTimeEpochMs(Double endTimeEpochMs) {
        this.endTimeEpochMs = endTimeEpochMs == null ? null : endTimeEpochMs.longValue();
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withExecutionTimeLowerBound(Integer executionTimeLowerBound) {
        this.executionTimeLowerBound = executionTimeLowerBound;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withExecutionTimeUpperBound(Integer executionTimeUpperBound) {
        this.executionTimeUpperBound = executionTimeUpperBound;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withWaitTimeLowerBound(Integer waitTimeLowerBound) {
        this.waitTimeLowerBound = waitTimeLowerBound;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withWaitTimeUpperBound(Integer waitTimeUpperBound) {
        this.waitTimeUpperBound = waitTimeUpperBound;
        return this;
    }

    // Boxed Boolean, so null, true and false are three distinct stored states.
    public RecordQuerySummaryCriteriaBuilder withWaitTimeOnlyUnavailable(Boolean waitTimeOnlyUnavailable) {
        this.waitTimeOnlyUnavailable = waitTimeOnlyUnavailable;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withErrorCodeSearchString(String errorCodeSearchString) {
        this.errorCodeSearchString = errorCodeSearchString;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withErrorCodeOnlyNull(Boolean errorCodeOnlyNull) {
        this.errorCodeOnlyNull = errorCodeOnlyNull;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withIssuers(List<String> issuers) {
        this.issuers = issuers;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withIssuerUuidSearchStringCE(String issuerUuidSearchStringCE) {
        this.issuerUuidSearchStringCE = issuerUuidSearchStringCE;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withTraceIdSearchString(String traceIdSearchString) {
        this.traceIdSearchString = traceIdSearchString;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withTraceIdExactString(String traceIdExactString) {
        this.traceIdExactString = traceIdExactString;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withTopLevelInterfaceUuids(List<String> topLevelInterfaceUuids) {
        this.topLevelInterfaceUuids = topLevelInterfaceUuids;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withRuleUuids(List<String> ruleUuids) {
        this.ruleUuids = ruleUuids;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withRecordTypeUuids(List<String> recordTypeUuids) {
        this.recordTypeUuids = recordTypeUuids;
        return this;
    }

    public RecordQuerySummaryCriteriaBuilder withComponents(List<String> components) {
        this.components = components;
        return this;
    }

    // Subclasses produce the DetachedCriteria; besides the fields set above, the alias string is
    // their only input.
    public abstract DetachedCriteria build(String tableAlias);

}
