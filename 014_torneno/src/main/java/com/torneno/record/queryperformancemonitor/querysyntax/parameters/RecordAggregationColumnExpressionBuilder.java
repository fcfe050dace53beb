/*
 * Template for rendering a single aggregation column as a function call. buildExpression writes
 * the opening text, a field reference, the subclass's function entry, an optional quoted alias and
 * the subclass's filters, then closes at the starting indent. Subclasses supply the three hooks,
 * and because the field entry comes first, every later entry is written as a non-first parameter.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.type.cdt.value.RecordAggregationColumn;

import org.apache.commons.lang3.StringUtils;

public abstract class RecordAggregationColumnExpressionBuilder extends AbstractQuerySyntaxParameterBuilder {
  /**
   * Protected so subclasses can use it as well; the measure builder reads its locale.
   */
  protected final transient RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator;

  public RecordAggregationColumnExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
    this.recordLiteralObjectReferenceExpressionCreator = recordLiteralObjectReferenceExpressionCreator;
  }

  @Override
  protected <T> StringBuilder buildExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, T querySyntaxObject, int startingIndentLength) {
    StringBuilder expression = new StringBuilder();

    // Any object that is not a RecordAggregationColumn yields an empty builder.
    if (querySyntaxObject instanceof RecordAggregationColumn) {
      RecordAggregationColumn aggregationColumn = (RecordAggregationColumn) querySyntaxObject;
      expression.append(getInitialExpression());
      // Entries sit one level deeper than the starting indent, while the closing parenthesis goes
      // back to the starting level.
      int currentIndentLength = increaseIndent(startingIndentLength);
      String currentIndentString = getIndentString(currentIndentLength);

      startNewSubParameter(expression, "field: ", currentIndentString, true);
      expression.append(recordLiteralObjectReferenceExpressionCreator.getLiteralObjectReferenceExpression(recordTypeDefinition,
        aggregationColumn.getField()));
      appendFunctionParameter(expression, aggregationColumn, currentIndentString);

      // A null, empty or whitespace-only alias is left out.
      if (StringUtils.isNotBlank(aggregationColumn.getAlias())) {
        startNewSubParameter(expression, "alias: ", currentIndentString, false);
        expression.append(RecordQueryExpressionGeneratorHelpers.getStringWithQuotes(aggregationColumn.getAlias()));
      }

      // Filters come after the alias, so a measure's filters expression is always the last entry
      // before the parenthesis.
      appendFiltersParameter(recordTypeDefinition, aggregationColumn, currentIndentLength, expression);
      appendCloseParenthesis(expression, startingIndentLength);
    }

    return expression;
  }

  protected abstract String getInitialExpression();

  protected abstract void appendFunctionParameter(StringBuilder expression, RecordAggregationColumn aggregationColumn, String currentIndentString);

  protected abstract void appendFiltersParameter(ReadOnlyRecordTypeDefinition recordTypeDefinition, RecordAggregationColumn aggregationColumn,
                                                 int currentIndentLength, StringBuilder expression);
}
