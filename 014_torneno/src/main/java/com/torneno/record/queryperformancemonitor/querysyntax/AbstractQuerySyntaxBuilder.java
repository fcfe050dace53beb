/*
 * Builds a query expression as text in a StringBuilder. A subclass supplies the opening call
 * through getInitialSyntaxBuilder, then appendRecordType writes the first parameter. Each later
 * parameter is preceded by startNewQueryParameter, and appendCloseParenthesis ends the text. The
 * three injected expression builders render selected fields, aggregation columns and related
 * record data, all at STARTING_INDENT. Because appendRecordType writes no leading comma, it must
 * run directly after the opening text and before any other appender.
 */
package com.torneno.record.queryperformancemonitor.querysyntax;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.query.QueryParameters;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.AggregationFieldsExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.FieldsExpressionBuilder;
import com.torneno.record.queryperformancemonitor.querysyntax.parameters.RelatedRecordDataExpressionBuilder;
import com.torneno.type.cdt.value.RecordAggregation;

import java.util.Locale;

/**
 * An abstract class that defines the API for building a query syntax string
 * given the query parameters, record type and locale to format in the query syntax.
 */
public abstract class AbstractQuerySyntaxBuilder {

    /**
     * Marked transient, so Java serialization skips these builders; a deserialized instance would
     * hold null here.
     */
    private final transient FieldsExpressionBuilder fieldsExpressionBuilder;
    private final transient AggregationFieldsExpressionBuilder aggregationFieldsExpressionBuilder;
    private final transient RelatedRecordDataExpressionBuilder relatedRecordDataExpressionBuilder;

    /**
     * The first %s takes the record type UUID and the second its name, all inside single quotes;
     * UUID abc and name Orders give 'recordType!{abc}Orders'.
     */
    private static final String RECORD_TYPE_REFERENCE_EXPRESSION = "'recordType!{%s}%s'";

    /**
     * Every sub-builder gets this level, so nested parameter text is indented one level inside the
     * outer call.
     */
    protected static final int STARTING_INDENT = 1;

    public AbstractQuerySyntaxBuilder(FieldsExpressionBuilder fieldsExpressionBuilder,
                                      AggregationFieldsExpressionBuilder aggregationFieldsExpressionBuilder,
                                      RelatedRecordDataExpressionBuilder relatedRecordDataExpressionBuilder) {
        this.fieldsExpressionBuilder = fieldsExpressionBuilder;
        this.aggregationFieldsExpressionBuilder = aggregationFieldsExpressionBuilder;
        this.relatedRecordDataExpressionBuilder = relatedRecordDataExpressionBuilder;
    }

    /**
     * Implementations return the complete expression, from getInitialSyntaxBuilder through
     * appendCloseParenthesis.
     */
    public abstract StringBuilder buildSyntax(ReadOnlyRecordTypeDefinition recordTypeDefinition, QueryParameters queryParameters, Locale locale);

    /**
     * Writes only the TAB constant before the parameter, with no comma, so it has to be the first
     * parameter after the opening text.
     */
    protected void appendRecordType(StringBuilder currentQuery, ReadOnlyRecordTypeDefinition recordTypeDefinition) {
        currentQuery.append(RecordQueryExpressionGeneratorHelpers.TAB).append("recordType: ");
        String recordTypeReferenceExpression = String.format(RECORD_TYPE_REFERENCE_EXPRESSION, recordTypeDefinition.getUuid(), recordTypeDefinition.getName());
        currentQuery.append(recordTypeReferenceExpression);
    }

    /**
     * Selections win: when selections is non-empty, any aggregation is ignored. Aggregation is
     * used only if it has at least one column. If neither applies, nothing is written, not even
     * the separator.
     */
    protected void appendFields(StringBuilder currentQuery, ReadOnlyRecordTypeDefinition recordTypeDefinition, String[] selections, RecordAggregation aggregation) {
        if (selections != null && selections.length > 0) {
            startNewQueryParameter(currentQuery);
            currentQuery.append(fieldsExpressionBuilder.buildExpression(recordTypeDefinition, selections, STARTING_INDENT));
        } else if (aggregation != null && aggregation.getColumns() != null && !aggregation.getColumns().isEmpty()) {
            startNewQueryParameter(currentQuery);
            currentQuery.append(aggregationFieldsExpressionBuilder.buildExpression(recordTypeDefinition, aggregation, STARTING_INDENT));

        }
    }

    /**
     * Writes nothing, not even a separator, when the value is null or an empty list.
     */
    protected void appendRelatedRecordData(StringBuilder currentQuery, ReadOnlyRecordTypeDefinition recordTypeDefinition, Value relatedRecordDataValue) {
        if (!Value.isNull(relatedRecordDataValue) && !Value.isEmptyList(relatedRecordDataValue)) {
            startNewQueryParameter(currentQuery);
            currentQuery.append(relatedRecordDataExpressionBuilder.buildExpression(recordTypeDefinition, relatedRecordDataValue, STARTING_INDENT));
        }
    }

    /**
     * Returns a new builder holding the function name, an open parenthesis and a newline.
     */
    protected abstract StringBuilder getInitialSyntaxBuilder();

    /**
     * Writes a comma, a newline and the TAB constant, so each parameter starts on its own indented
     * line after the previous one.
     */
    protected static void startNewQueryParameter(StringBuilder builder) {
        builder.append(",\n").append(RecordQueryExpressionGeneratorHelpers.TAB);
    }

    /**
     * The newline puts the closing parenthesis on its own line at the left margin.
     */
    protected static void appendCloseParenthesis(StringBuilder builder) {
        builder.append("\n)");
    }
}
