package com.torneno.record.queryperformancemonitor.filters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.service.QueryPerformanceMonitorI18NHelper;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.record.queryperformancemonitor.service.RecordQueryFilter;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * An abstract class for filters.
 *
 * The purpose for this class is to define how the filter expression should be generated.
 * In addition, it wraps a much more specific object.
 *
 * @param <T> the wrapped filter
 */
public abstract class AbstractRecordQueryFilter<T> implements RecordQueryFilter {
    private final T wrappedFilter;
    /**
     * Off by default. When true, the output is wrapped by a pre-comment line before it and a
     * post-comment line after it.
     */
    private boolean generateComment;

    public AbstractRecordQueryFilter(T wrappedFilter) {
        this.wrappedFilter = wrappedFilter;
        generateComment = false;
    }

    public T getWrappedFilter() {
        return wrappedFilter;
    }

    /**
     * Gets the field used for this filter
     *
     * @return the name of the field
     */
    public abstract String getField();

    /**
     * Gets the operator used for this filter
     *
     * @return the string representation of the operator
     */
    public abstract String getOperator();

    /**
     * Gets the value used for this filter
     *
     * @return the string value
     */
    public abstract String getValue();

    /**
     * Gets the pre comment message.
     *
     * This method may be overridden by a child class in order to add more comments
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
    public void setGenerateComment(boolean generateComment) {
        this.generateComment = generateComment;
    }

    @Override
    public StringBuilder getQueryFilter(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
                                        Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition,
                                        int currentIndent,
                                        Locale locale) {
        final StringBuilder queryFilterExpression = new StringBuilder();
        // The closing parenthesis goes at this level and each parameter goes one tab deeper. With
        // currentIndent 2, ")" gets two TABs and "field:", "operator:" and "value:" get three.
        final String indent = StringUtils.repeat(RecordQueryExpressionGeneratorHelpers.TAB, currentIndent);

        if (generateComment) {
            // The pre-comment sits on its own line, and the indent after the newline brings
            // "a!queryFilter(" back to the current level.
            queryFilterExpression.append(getPreCommentMessage(locale)).append("\n").append(indent);
        }

        // Creates the query filter input. e.g. "a!queryFilter("
        queryFilterExpression.append("a!queryFilter(\n");

        // Prepares the spacing
        String nextIndent = StringUtils.repeat(RecordQueryExpressionGeneratorHelpers.TAB, currentIndent + 1);

        // Creates the field input. e.g. "\t\tfield: fv!item.name,"
        queryFilterExpression.append(nextIndent);
        queryFilterExpression.append("field: ");

        // Without a record type definition no field reference can be built, so the field name is
        // replaced by the same localized placeholder used for the value.
        if (recordTypeDefinition.isPresent()) {
            // function to convert expression to one that is compatible with sail
            String recordFieldReferenceExpression = recordLiteralObjectReferenceExpressionCreator
                    .getLiteralObjectReferenceExpression(recordTypeDefinition.get(), getField());

            queryFilterExpression.append(recordFieldReferenceExpression);
        } else {
            queryFilterExpression.append(QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(locale));
        }

        RecordQueryExpressionGeneratorHelpers.startNewParameter(queryFilterExpression, nextIndent);

        // Creates the operator input. e.g. "\t\toperator: "="
        queryFilterExpression.append("operator: ");
        // The operator is emitted as a double-quoted string literal.
        queryFilterExpression.append("\"").append(getOperator()).append("\"");

        RecordQueryExpressionGeneratorHelpers.startNewParameter(queryFilterExpression, nextIndent);

        // the value of the filter is replaced by a localized placeholder
        queryFilterExpression.append("value: ").append(QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(locale));

        // The closing parenthesis is placed back at the current level, matching the opening line.
        RecordQueryExpressionGeneratorHelpers.addClosingParenthesis(queryFilterExpression, indent);

        if (generateComment) {
            queryFilterExpression.append("\n" + indent).append(getPostCommentMessage(locale));
        }

        return queryFilterExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbstractRecordQueryFilter<?> that = (AbstractRecordQueryFilter<?>) o;
        // Only the wrapped filter and the comment flag are compared; subclass fields are not part
        // of equals or hashCode.
        return generateComment == that.generateComment && Objects.equals(wrappedFilter, that.wrappedFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wrappedFilter, generateComment);
    }
}
