/*
 * Renders a!queryRecordByIdentifier expressions in a fixed order: record type, an identifier
 * parameter, selected fields, related record data, then the closing parenthesis. No aggregation
 * builder is held, and fields are rendered from the selection alone.
 */
package com.torneno.record.queryperformancemonitor.querysyntax;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.query.QueryParameters;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.FieldsExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.RelatedRecordDataExpressionBuilder;
import com.torneno.record.queryperformancemonitor.service.QueryPerformanceMonitorI18NHelper;

import java.util.Locale;

/**
 * A class that formats Record queries run using a!queryRecordByIdentifier as Appian expressions.
 *
 */
public class QueryRecordByIdentifierSyntaxBuilder extends AbstractQuerySyntaxBuilder {

    /**
     * Passing null as the aggregation builder works because buildSyntax always calls appendFields
     * with a null aggregation, so that builder is never used.
     */
    public QueryRecordByIdentifierSyntaxBuilder(FieldsExpressionBuilder fieldsExpressionBuilder, RelatedRecordDataExpressionBuilder relatedRecordDataExpressionBuilder) {
        super(fieldsExpressionBuilder, null, relatedRecordDataExpressionBuilder);
    }

    @Override
    public StringBuilder buildSyntax(ReadOnlyRecordTypeDefinition recordTypeDefinition, QueryParameters queryParameters, Locale locale) {
        StringBuilder syntax = getInitialSyntaxBuilder();
        appendRecordType(syntax, recordTypeDefinition);
        appendIdentifier(syntax, locale);
        appendFields(syntax, recordTypeDefinition, queryParameters.getSelection(), null);
        appendRelatedRecordData(syntax, recordTypeDefinition, queryParameters.getRelatedRecordData());
        appendCloseParenthesis(syntax);
        return syntax;
    }

    /**
     * The identifier text comes from QueryPerformanceMonitorI18NHelper for the given locale, not
     * from any value in the query parameters.
     */
    private void appendIdentifier(StringBuilder currentQuery, Locale locale) {
        startNewQueryParameter(currentQuery);
        currentQuery.append("identifier: ");
        currentQuery.append(QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(locale));
    }

    @Override
    protected StringBuilder getInitialSyntaxBuilder() {
        return new StringBuilder("a!queryRecordByIdentifier(\n");
    }
}
