/*
 * Renders one grouping column as an a!grouping call by supplying the grouping steps to the shared
 * column template: the opening text, an optional interval taken from the column's grouping
 * function, and no filters.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.type.cdt.value.RecordAggregationColumn;

public class GroupingExpressionBuilder extends RecordAggregationColumnExpressionBuilder {
  public GroupingExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
    super(recordLiteralObjectReferenceExpressionCreator);
  }

  @Override
  protected String getInitialExpression() {
    return "a!grouping(\n";
  }

  @Override
  protected void appendFunctionParameter(StringBuilder expression, RecordAggregationColumn aggregationColumn, String currentIndentString) {
    // With no grouping function the interval entry is left out entirely. When it is present it
    // always follows the field entry, so it is never the first parameter and gets a leading comma.
    if (aggregationColumn.getGroupingFunction() != null) {
      startNewSubParameter(expression, "interval: ", currentIndentString, false);
      expression.append(RecordQueryExpressionGeneratorHelpers.getStringWithQuotes(aggregationColumn.getGroupingFunction().value()));
    }
  }

  /**
   * Kept empty so a grouping never writes a filters entry, whatever filters the column carries.
   */
  @Override
  protected void appendFiltersParameter(ReadOnlyRecordTypeDefinition recordTypeDefinition, RecordAggregationColumn aggregationColumn, int currentIndentLength,
                                        StringBuilder expression) {
    // measureExpressionBuilder is expected to handle filters and groupingExpressionBuilder does not need to
  }
}
