/*
 * Pairs one query summary with its QueryParameters; both fields are final and set only in the
 * constructor, which accepts nulls unchecked.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.query.QueryParameters;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;

public class RecordQueryMetadata {
    private final ReadOnlyRecordQuerySummary summary;
    private final QueryParameters parameters;

    public RecordQueryMetadata(ReadOnlyRecordQuerySummary summary, QueryParameters parameters) {
        this.summary = summary;
        this.parameters = parameters;
    }

    public ReadOnlyRecordQuerySummary getSummary() {
        return summary;
    }

    public QueryParameters getParameters() {
        return parameters;
    }
}
