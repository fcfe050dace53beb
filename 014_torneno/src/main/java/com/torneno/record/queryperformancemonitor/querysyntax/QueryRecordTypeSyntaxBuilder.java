/*
 * Renders a!queryRecordType expressions from QueryParameters. The raw query is wrapped in a
 * RecordQuery, which supplies paging, aggregation, filter and logical expression. The parameters
 * are emitted in the order record type, paging info, fields or aggregation, merged filters,
 * related record data, then the closing parenthesis. Paging info is always written. Fields,
 * filters and related data appear only when they have content.
 */
package com.torneno.record.queryperformancemonitor.querysyntax;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.query.QueryParameters;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.AggregationFieldsExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.FieldsExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.PagingInfoExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.RelatedRecordDataExpressionBuilder;
import com.torneno.record.queryperformancemonitor.service.MergedQueryFilterResult;
import com.torneno.record.queryperformancemonitor.service.MergedQueryFilterResultBuilder;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.PagingInfo;
import com.torneno.type.cdt.value.QueryFilter;
import com.torneno.type.cdt.value.RecordAggregation;
import com.torneno.type.cdt.value.RecordQuery;

import java.util.Locale;
import java.util.Optional;

/**
 * A class that formats Record queries run using a!queryRecordType as Appian expressions.
 *
 */
public class QueryRecordTypeSyntaxBuilder extends AbstractQuerySyntaxBuilder {

    /**
     * Merges the query filter, logical expression, user filters and search criteria into one
     * result for formatting.
     */
    private final transient MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder;
    private final transient PagingInfoExpressionBuilder pagingInfoExpressionBuilder;

    public QueryRecordTypeSyntaxBuilder(FieldsExpressionBuilder fieldsExpressionBuilder, AggregationFieldsExpressionBuilder aggregationFieldsExpressionBuilder, RelatedRecordDataExpressionBuilder relatedRecordDataExpressionBuilder, MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder, PagingInfoExpressionBuilder pagingInfoExpressionBuilder) {
        super(fieldsExpressionBuilder, aggregationFieldsExpressionBuilder, relatedRecordDataExpressionBuilder);
        this.mergedQueryFilterResultBuilder = mergedQueryFilterResultBuilder;
        this.pagingInfoExpressionBuilder = pagingInfoExpressionBuilder;
    }

    @Override
    public StringBuilder buildSyntax(ReadOnlyRecordTypeDefinition recordTypeDefinition, QueryParameters queryParameters, Locale locale) {
        StringBuilder syntax = getInitialSyntaxBuilder();
        // Wrapping the raw query gives typed access to paging info, aggregation, filter and
        // logical expression.
        RecordQuery recordQuery = new RecordQuery(queryParameters.getQuery());
        appendRecordType(syntax, recordTypeDefinition);
        // The aggregation is passed to both the paging builder and appendFields; appendFields uses
        // it only when no selection is present.
        appendPagingInfo(syntax, recordTypeDefinition, recordQuery.getPagingInfo(), recordQuery.getAggregation());
        appendFields(syntax, recordTypeDefinition, queryParameters.getSelection(), recordQuery.getAggregation());
        // The filter clause combines four inputs: the query's filter and logical expression, plus
        // the applied user filters and search criteria from the parameters.
        appendFilters(syntax, recordTypeDefinition, recordQuery.getFilter(), recordQuery.getLogicalExpression(), queryParameters.getAppliedUserFiltersValue(), queryParameters.getSearchCriteria(), locale);
        appendRelatedRecordData(syntax, recordTypeDefinition, queryParameters.getRelatedRecordData());

        appendCloseParenthesis(syntax);
        return syntax;
    }

    /**
     * The separator is written unconditionally, so a paging parameter always follows the record
     * type.
     */
    private void appendPagingInfo(StringBuilder currentQuery, ReadOnlyRecordTypeDefinition recordTypeDefinition, PagingInfo pagingInfo, RecordAggregation aggregation) {
        startNewQueryParameter(currentQuery);
        currentQuery.append(pagingInfoExpressionBuilder.buildExpression(recordTypeDefinition, pagingInfo, STARTING_INDENT, aggregation));

    }

    /**
     * Optional.of throws NullPointerException if recordTypeDefinition is null. No separator is
     * written here, because the formatted filter text supplies its own leading characters.
     */
    private void appendFilters(StringBuilder currentQuery, ReadOnlyRecordTypeDefinition recordTypeDefinition, QueryFilter queryFilter, LogicalExpression logicalExpression, Value appliedUserFiltersValue, Value searchCriteriaValue, Locale locale) {
        MergedQueryFilterResult mergedQueryFilterResult = mergedQueryFilterResultBuilder.buildResult(Optional.of(recordTypeDefinition), queryFilter, logicalExpression, appliedUserFiltersValue, searchCriteriaValue);
        // When the merged result has no reported filters, the filter parameter is left out
        // entirely.
        if (mergedQueryFilterResult.hasAnyReportedFilters()) {
            //newline character appended from the filter builder itself
            currentQuery.append(mergedQueryFilterResult.getFormattedFiltersExpression(STARTING_INDENT, locale));
        }
    }

    @Override
    protected StringBuilder getInitialSyntaxBuilder() {
        return new StringBuilder("a!queryRecordType(\n");
    }
}
