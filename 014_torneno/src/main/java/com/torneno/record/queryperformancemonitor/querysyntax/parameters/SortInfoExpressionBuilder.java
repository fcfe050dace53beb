/*
 * Renders a list of sort instructions as a "sort: " query-syntax parameter that holds a list of
 * a!sortInfo calls. Input arrives as a SortInfoListWrapper, and each usable entry becomes one
 * a!sortInfo with a field and an ascending parameter.
 * RecordQueryExpressionGeneratorHelpers.makeListExpression joins the pieces into a list. Fields
 * that name an aggregation column alias are written as quoted strings, and other fields are
 * resolved to literal object references against the record type definition. The three-argument
 * overload passes no aggregation, so every field takes the reference path.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.type.cdt.value.ColumnAlias;
import com.torneno.type.cdt.value.RecordAggregation;
import com.torneno.type.cdt.value.SortInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SortInfoExpressionBuilder extends AbstractQuerySyntaxParameterBuilder {
    private final transient RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator;

    public SortInfoExpressionBuilder(final RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
        this.recordLiteralObjectReferenceExpressionCreator = recordLiteralObjectReferenceExpressionCreator;
    }

    @Override
    protected <T> StringBuilder buildExpression(
            final ReadOnlyRecordTypeDefinition recordTypeDefinition,
            final T querySyntaxObject,
            final int startingIndentLength,
            final RecordAggregation recordAggregation
    ) {
        final StringBuilder expression = new StringBuilder();

        // Builds the alias set that decides how each field is written; with no aggregation the set
        // is empty. A non-null aggregation must return a non-null column list, because that list
        // is streamed directly.
        final Set<String> aliases = recordAggregation == null ?
                Collections.emptySet() :
                recordAggregation.getColumns().stream()
                        .map(ColumnAlias::getAlias)
                        .collect(Collectors.toSet());

        if (querySyntaxObject instanceof SortInfoListWrapper) {
            final SortInfoListWrapper sortInfoListWrapper = (SortInfoListWrapper) querySyntaxObject;
            final List<SortInfo> sortInfos = sortInfoListWrapper.sortInfoList();

            // A null or empty list, or a missing definition, produces an empty builder with no
            // header.
            if (sortInfos != null && !sortInfos.isEmpty() && recordTypeDefinition != null) {
                startNewSubParameter(expression, "sort: ", getIndentString(startingIndentLength), false);
                // Each a!sortInfo places its parameters at the indent reached by increasing the
                // start twice, and its closing parenthesis at the indent reached by increasing it
                // once, so the nested calls line up inside the list.
                final int currentIndentLength = increaseIndent(startingIndentLength);
                final String nextIndentString = getIndentString(increaseIndent(currentIndentLength));
                final List<String> sortInfoExpressions = new ArrayList<>();

                for (final SortInfo sortInfo : sortInfos) {
                    // Entries that are null or have an empty field are skipped. If every entry is
                    // skipped, the header is still written, followed by a list built from zero
                    // expressions.
                    if (sortInfo == null || StringUtils.isEmpty(sortInfo.getField())) {
                        continue;
                    }

                    final StringBuilder sortExpression = new StringBuilder("a!sortInfo(\n");
                    final RecordPropertyQueryInfo queryInfo = new RecordPropertyQueryInfo(sortInfo.getField());

                    // The field string is parsed by RecordPropertyQueryInfo, and its property UUID
                    // is checked against the alias set. For example, with an aggregation column
                    // aliased total, a field whose UUID is total is emitted as a quoted string,
                    // while any other field goes through the creator to become a record field
                    // reference.
                    final String fieldParameter = aliases.contains(queryInfo.getRecordPropertyUuid()) ?
                            RecordQueryExpressionGeneratorHelpers.getStringWithQuotes(queryInfo.getRecordPropertyUuid()).toString() :
                            recordLiteralObjectReferenceExpressionCreator.getLiteralObjectReferenceExpression(
                                    recordTypeDefinition,
                                    queryInfo.getRecordPropertyUuid()
                            );
                    startNewSubParameter(sortExpression, "field: ", nextIndentString, true);
                    sortExpression.append(fieldParameter);

                    final boolean ascending = sortInfo.isAscending();
                    startNewSubParameter(sortExpression, "ascending: ", nextIndentString, false);
                    sortExpression.append(ascending);

                    appendCloseParenthesis(sortExpression, currentIndentLength);
                    sortInfoExpressions.add(sortExpression.toString());
                }
                expression.append(RecordQueryExpressionGeneratorHelpers.makeListExpression(startingIndentLength, sortInfoExpressions));
            }
        }
        return expression;
    }

    @Override
    public <T> StringBuilder buildExpression(
            final ReadOnlyRecordTypeDefinition recordTypeDefinition,
            final T querySyntaxObject,
            final int startingIndentLength
    ) {
        return buildExpression(recordTypeDefinition, querySyntaxObject, startingIndentLength, null);
    }
}
