/*
 * Chooses which of two injected builders formats a query, based on its RecordQuerySource. The
 * three sources in the set get the by-identifier builder; every other non-null source gets the
 * record type builder. A null source makes Set.of's contains throw NullPointerException.
 */
package com.torneno.record.queryperformancemonitor.querysyntax;

import com.torneno.common.query.RecordQuerySource;

import java.util.Set;

/**
 * Factory to return the correct query syntax builder based on where the query is being used.
 *
 */
public class QuerySyntaxBuilderFactory {
    
    private final QueryRecordByIdentifierSyntaxBuilder queryRecordByIdentifierSyntaxBuilder;
    private final QueryRecordTypeSyntaxBuilder queryRecordTypeSyntaxBuilder;

    /**
     * Record actions and record views queries are formatted as by-identifier lookups, just like
     * direct a!queryRecordByIdentifier calls.
     */
    private static final Set<RecordQuerySource> QUERY_RECORD_BY_IDENTIFIER_SOURCES = Set.of(
        RecordQuerySource.QUERY_RECORD_BY_IDENTIFIER,
        RecordQuerySource.RV_RECORD_ACTIONS,
        RecordQuerySource.RV_RECORD_VIEWS
    );

    public QuerySyntaxBuilderFactory(QueryRecordTypeSyntaxBuilder queryRecordTypeSyntaxBuilder, QueryRecordByIdentifierSyntaxBuilder queryRecordByIdentifierSyntaxBuilder) {
        this.queryRecordTypeSyntaxBuilder = queryRecordTypeSyntaxBuilder;
        this.queryRecordByIdentifierSyntaxBuilder = queryRecordByIdentifierSyntaxBuilder;
    }

    /**
     * Returns one of the shared builder instances, not a new object, on each call.
     */
    public AbstractQuerySyntaxBuilder getBuilder(RecordQuerySource recordQuerySource) {
        if (QUERY_RECORD_BY_IDENTIFIER_SOURCES.contains(recordQuerySource)) {
            return queryRecordByIdentifierSyntaxBuilder;
        } else {
            return queryRecordTypeSyntaxBuilder;
        }
    }
}
