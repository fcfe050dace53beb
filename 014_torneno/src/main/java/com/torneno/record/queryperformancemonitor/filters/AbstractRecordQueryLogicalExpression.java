package com.torneno.record.queryperformancemonitor.filters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.record.queryperformancemonitor.service.RecordQueryFilter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryLogicalExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Renders an a!queryLogicalExpression. Subclasses fill the protected filter and nested-expression
 * lists and supply the operator; this class renders both lists, optionally surrounded by comments.
 */
public abstract class AbstractRecordQueryLogicalExpression<T> implements RecordQueryLogicalExpression {

    /**
     * Not final because the no-arg constructor leaves it null.
     */
    private T wrappedObject;
    /**
     * Filled by subclass constructors and rendered in insertion order. Both lists take part in
     * equals and hashCode, so changing them after the object is placed in a hash-based collection
     * breaks lookup.
     */
    protected final List<RecordQueryLogicalExpression> recordQueryLogicalExpressions = new ArrayList<>();
    protected final List<RecordQueryFilter> recordQueryFilters = new ArrayList<>();
    private boolean generateComments;

    public AbstractRecordQueryLogicalExpression(T wrappedObject) {
        this.wrappedObject = wrappedObject;
        generateComments = false;
    }

    /**
     * Constructor for subclasses that do not wrap an object
     */
    protected AbstractRecordQueryLogicalExpression() {}

    public T getWrappedObject() {
        return wrappedObject;
    }

    /**
     * Gets how the logical expressions and filters are combined.
     *
     * For example, AND, OR
     *
     * @return the string representation of the operator
     */
    public abstract String getOperator();

    /**
     * Gets the pre comment message.
     *
     * This method may be overridden by a child class in order to add more comments.
     *
     * @param locale locale to localize the comment
     * @return message as the pre comment
     */
    public String getPreCommentMessage(Locale locale) {
        return StringUtils.EMPTY;
    }

    /**
     * Gets the post comment message.
     *
     * This method may be overridden by a child class in order to add more comments.
     *
     * @param locale locale to localize the comment
     * @return message as the post comment
     */
    public String getPostCommentMessage(Locale locale) {
        return StringUtils.EMPTY;
    }

    @Override
    public void setGenerateComment(boolean generateComments) {
        this.generateComments = generateComments;
    }

    @Override
    public StringBuilder getQueryLogicalExpression(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
                                                   Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition,
                                                   int currentIndent) {
        final StringBuilder filtersExpression = new StringBuilder();
        final String indent = StringUtils.repeat(RecordQueryExpressionGeneratorHelpers.TAB, currentIndent);
        // Unlike filters, which receive the locale as a parameter, this method takes it from the
        // creator and passes it down to child filters.
        final Locale locale = recordLiteralObjectReferenceExpressionCreator.getLocale();

        if (generateComments) {
            filtersExpression.append(getPreCommentMessage(locale)).append("\n").append(indent);
        }

        filtersExpression.append("a!queryLogicalExpression(\n");
        // Children render one level deeper. With currentIndent 1, the operator line gets two tabs
        // and the closing parenthesis gets one.
        int nextIndentCount = currentIndent + 1;
        final String nextIndent = StringUtils.repeat(RecordQueryExpressionGeneratorHelpers.TAB, nextIndentCount);

        // Creates the operator input. e.g. "\t\toperator: "AND""
        filtersExpression.append(nextIndent);
        filtersExpression.append("operator: ");
        filtersExpression.append("\"").append(getOperator()).append("\"");

        // An empty list omits its parameter entirely, so with no filters and no nested expressions
        // only the operator is emitted.
        if (!recordQueryFilters.isEmpty()) {
            // Every filter within `recordQueryFilters` should share the same nested level, so we generate them out all at once
            RecordQueryExpressionGeneratorHelpers.startNewParameter(filtersExpression, nextIndent);
            filtersExpression.append("filters: ");
            filtersExpression.append(RecordQueryExpressionGeneratorHelpers.getDelimitedQueryFilterListExpression(recordLiteralObjectReferenceExpressionCreator, recordTypeDefinition, recordQueryFilters, nextIndentCount, locale));
        }

        if (!recordQueryLogicalExpressions.isEmpty()) {
            // Every logical expression within `recordQueryLogicalExpressions` should share the same nested level, so we generate them out all at once
            RecordQueryExpressionGeneratorHelpers.startNewParameter(filtersExpression, nextIndent);
            filtersExpression.append("logicalExpressions: ");
            filtersExpression.append(RecordQueryExpressionGeneratorHelpers.getDelimitedLogicalExpressionListExpression(recordLiteralObjectReferenceExpressionCreator, recordTypeDefinition, recordQueryLogicalExpressions, nextIndentCount));
        }

        RecordQueryExpressionGeneratorHelpers.addClosingParenthesis(filtersExpression, indent);

        if (generateComments) {
            filtersExpression.append("\n" + indent).append(getPostCommentMessage(locale));
        }

        return filtersExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbstractRecordQueryLogicalExpression<?> that = (AbstractRecordQueryLogicalExpression<?>) o;
        // List comparison is order-sensitive, so the same children in a different order are not
        // equal.
        return generateComments == that.generateComments &&
                Objects.equals(wrappedObject, that.wrappedObject) &&
                Objects.equals(recordQueryLogicalExpressions, that.recordQueryLogicalExpressions) &&
                Objects.equals(recordQueryFilters, that.recordQueryFilters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wrappedObject, recordQueryLogicalExpressions, recordQueryFilters, generateComments);
    }
}
