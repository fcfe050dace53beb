/*
 * Renders PagingInfo as a pagingInfo parameter holding an a!pagingInfo call with startIndex,
 * batchSize and the sort builder's expression, all one level deeper than the starting indent. It
 * works only through the four-argument buildExpression, because the aggregation being queried is
 * passed on to the sort builder.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.type.cdt.value.PagingInfo;
import com.torneno.type.cdt.value.RecordAggregation;

public class PagingInfoExpressionBuilder extends AbstractQuerySyntaxParameterBuilder {
  private final transient SortInfoExpressionBuilder sortInfoExpressionBuilder;

  public PagingInfoExpressionBuilder(SortInfoExpressionBuilder sortInfoExpressionBuilder) {
    this.sortInfoExpressionBuilder = sortInfoExpressionBuilder;
  }

  @Override
  public <T> StringBuilder buildExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, T querySyntaxObject, int startingIndentLength) {
    // The three-argument form always throws, so callers must use the variant that takes a
    // RecordAggregation.
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> StringBuilder buildExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, T querySyntaxObject, int startingIndentLength,
                                         RecordAggregation recordAggregation) {
    StringBuilder expression = new StringBuilder();

    // Any other object yields an empty builder.
    if (querySyntaxObject instanceof PagingInfo) {
      PagingInfo pagingInfo = (PagingInfo) querySyntaxObject;
      expression.append("pagingInfo: a!pagingInfo(\n");
      int currentIndentLength = increaseIndent(startingIndentLength);
      String currentIndentString = getIndentString(currentIndentLength);

      startNewSubParameter(expression, "startIndex: ", currentIndentString, true);
      expression.append(pagingInfo.getStartIndex());
      startNewSubParameter(expression, "batchSize: ", currentIndentString, false);
      expression.append(pagingInfo.getBatchSize());
      // The sort list is wrapped before being passed on, and the sort builder's output is appended
      // straight after the batchSize value.
      expression.append(sortInfoExpressionBuilder.buildExpression(recordTypeDefinition, new SortInfoListWrapper(pagingInfo.getSort()), currentIndentLength,
        recordAggregation));

      appendCloseParenthesis(expression, startingIndentLength);
    }

    return expression;
  }
}
