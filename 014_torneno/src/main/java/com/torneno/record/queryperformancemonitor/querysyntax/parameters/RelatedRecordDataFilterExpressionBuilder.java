/*
 * Renders a related-record filter as a "filters: " query-syntax parameter. The builder accepts a
 * LogicalExpression plus a record type definition and converts it through
 * BaseFilterOrLogicalExpression into a RecordQueryLogicalExpression. That object then writes its
 * own text, using the injected literal-reference creator at the given indent.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.service.BaseFilterOrLogicalExpression;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.record.queryperformancemonitor.service.RecordQueryLogicalExpression;
import com.torneno.type.cdt.value.LogicalExpression;

import java.util.Optional;

public class RelatedRecordDataFilterExpressionBuilder extends AbstractQuerySyntaxParameterBuilder {
    private final transient RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator;

    public RelatedRecordDataFilterExpressionBuilder(final RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
        this.recordLiteralObjectReferenceExpressionCreator = recordLiteralObjectReferenceExpressionCreator;
    }

    @Override
    protected <T> StringBuilder buildExpression(
            final ReadOnlyRecordTypeDefinition recordTypeDefinition,
            final T querySyntaxObject,
            final int startingIndentLength
    ) {
        final StringBuilder expression = new StringBuilder();

        // Any other input type, a null object or a missing definition yields an empty builder, so
        // callers get no filters parameter rather than an error.
        if (querySyntaxObject instanceof LogicalExpression && recordTypeDefinition != null) {
            final LogicalExpression logicalExpression = (LogicalExpression) querySyntaxObject;
            final RecordQueryLogicalExpression recordQueryLogicalExpression =
                    new BaseFilterOrLogicalExpression(null, logicalExpression).getLogicalExpression();
            // The conversion leaves the logical expression null when it has no entries or no
            // criteria; in that case nothing is appended, not even the header.
            if (recordQueryLogicalExpression != null) {
                startNewSubParameter(expression, "filters: ", getIndentString(startingIndentLength), false);
                expression.append(recordQueryLogicalExpression.getQueryLogicalExpression(
                        recordLiteralObjectReferenceExpressionCreator,
                        Optional.of(recordTypeDefinition),
                        startingIndentLength
                ));
            }
        }

        return expression;
    }
}
