/*
 * Renders a RecordAggregation as a fields parameter holding an a!aggregationFields call. The
 * grouping or measure builder renders each column two levels deeper than the starting indent, and
 * the results go into two lists. Each non-empty list becomes a groupings or measures entry one
 * level deeper, followed by a closing parenthesis at the starting indent.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.type.cdt.value.RecordAggregation;
import com.torneno.type.cdt.value.RecordAggregationColumn;

import java.util.ArrayList;
import java.util.List;

public class AggregationFieldsExpressionBuilder extends AbstractQuerySyntaxParameterBuilder {
  private final transient GroupingExpressionBuilder groupingExpressionBuilder;
  private final transient MeasureExpressionBuilder measureExpressionBuilder;

  public AggregationFieldsExpressionBuilder(GroupingExpressionBuilder groupingExpressionBuilder, MeasureExpressionBuilder measureExpressionBuilder) {
    this.groupingExpressionBuilder = groupingExpressionBuilder;
    this.measureExpressionBuilder = measureExpressionBuilder;
  }

  @Override
  public <T> StringBuilder buildExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, T querySyntaxObject, int startingIndentLength) {
    StringBuilder expression = new StringBuilder();

    // Any other object yields an empty builder.
    if (querySyntaxObject instanceof RecordAggregation) {
      RecordAggregation recordAggregation = (RecordAggregation) querySyntaxObject;

      expression.append("fields: a!aggregationFields(\n");
      // With a starting indent of 1, the groupings and measures entries sit at level 2 and the
      // column expressions inside their lists sit at level 3.
      int currentIndentLength = increaseIndent(startingIndentLength);
      String currentIndentString = getIndentString(currentIndentLength);
      int nextIndentLength = increaseIndent(currentIndentLength);

      List<String> aggregationExpressions = new ArrayList<>();
      List<String> measureExpressions = new ArrayList<>();

      // Columns are split by isIsGrouping, and they keep their input order within each list.
      for (RecordAggregationColumn column : recordAggregation.getColumns()) {
        if (column.isIsGrouping()) {
          aggregationExpressions.add(groupingExpressionBuilder.buildExpression(recordTypeDefinition, column, nextIndentLength).toString());
        } else {
          measureExpressions.add(measureExpressionBuilder.buildExpression(recordTypeDefinition, column, nextIndentLength).toString());
        }
      }

      if (!aggregationExpressions.isEmpty()) {
        startNewSubParameter(expression, "groupings: ", currentIndentString, true);
        expression.append(RecordQueryExpressionGeneratorHelpers.makeListExpression(currentIndentLength, aggregationExpressions));
      }

      if (!measureExpressions.isEmpty()) {
        // This is the first entry only when there are no groupings, so the comma separator appears
        // only after a groupings entry. With no columns at all, neither entry is written and the
        // call is opened and closed with nothing inside.
        startNewSubParameter(expression, "measures: ", currentIndentString, aggregationExpressions.isEmpty());
        expression.append(RecordQueryExpressionGeneratorHelpers.makeListExpression(currentIndentLength, measureExpressions));
      }

      appendCloseParenthesis(expression, startingIndentLength);
    }

    return expression;
  }
}
