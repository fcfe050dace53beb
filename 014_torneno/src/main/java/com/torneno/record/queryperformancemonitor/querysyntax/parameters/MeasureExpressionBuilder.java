/*
 * Renders one measure column as an a!measure call through the shared column template. It always
 * writes a quoted function entry and, when the column carries filters, a filters expression.
 * Filters are resolved against the base record type or against a record type looked up by UUID,
 * merged by the result builder, and formatted with the locale of the shared reference creator.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.core.expr.portable.cdt.AggregationFilterTargetType;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.service.MergedQueryFilterResult;
import com.torneno.record.queryperformancemonitor.service.MergedQueryFilterResultBuilder;
import com.torneno.record.queryperformancemonitor.service.QuerySyntaxRecordTypeService;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.type.cdt.value.AggregationFilter;
import com.torneno.type.cdt.value.RecordAggregationColumn;

import java.util.Optional;

public class MeasureExpressionBuilder extends RecordAggregationColumnExpressionBuilder {
  /**
   * Looks up the filter's target record type when the target is not the base record.
   */
  private final transient QuerySyntaxRecordTypeService querySyntaxRecordTypeService;
  /**
   * Merges a filter's conditions into a result that can report and format them.
   */
  private final transient MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder;

  public MeasureExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
                                  QuerySyntaxRecordTypeService querySyntaxRecordTypeService, MergedQueryFilterResultBuilder mergedQueryFilterResultBuilder) {
    super(recordLiteralObjectReferenceExpressionCreator);
    this.querySyntaxRecordTypeService = querySyntaxRecordTypeService;
    this.mergedQueryFilterResultBuilder = mergedQueryFilterResultBuilder;
  }

  @Override
  protected String getInitialExpression() {
    return "a!measure(\n";
  }

  @Override
  protected void appendFunctionParameter(StringBuilder expression, RecordAggregationColumn aggregationColumn, String currentIndentString) {
    // Unlike the grouping interval, this entry has no null check, so a measure column is expected
    // to carry an aggregation function.
    startNewSubParameter(expression, "function: ", currentIndentString, false);
    expression.append(RecordQueryExpressionGeneratorHelpers.getStringWithQuotes(aggregationColumn.getAggregationFunction().value()));
  }

  @Override
  protected void appendFiltersParameter(ReadOnlyRecordTypeDefinition recordTypeDefinition, RecordAggregationColumn aggregationColumn, int currentIndentLength,
                                        StringBuilder expression) {
    // Only the first entry of the filters list is read, and it is cast to AggregationFilter.
    if (aggregationColumn.getFilters() != null && !aggregationColumn.getFilters().isEmpty()) {
      AggregationFilter aggregationFilter = (AggregationFilter) aggregationColumn.getFilters().get(0);

      Optional<ReadOnlyRecordTypeDefinition> targetRecordTypeDefinition;
      // A BASE_RECORD filter targets the record type being queried. Any other target type is
      // resolved by UUID, and the Optional may come back empty.
      if (aggregationFilter.getFilterTargetType().equals(AggregationFilterTargetType.BASE_RECORD)) {
        targetRecordTypeDefinition = Optional.of(recordTypeDefinition);
      } else {
        targetRecordTypeDefinition = querySyntaxRecordTypeService.getRecordTypeDefinitionByUuid(aggregationFilter.getTargetRecordTypeUuid());
      }

      MergedQueryFilterResult mergedQueryFilterResult = mergedQueryFilterResultBuilder.buildResult(targetRecordTypeDefinition, null,
        aggregationFilter.getFilters(), null, null);

      // When the merged result reports no filters, nothing is appended, so the measure ends after
      // its alias or function.
      if (mergedQueryFilterResult.hasAnyReportedFilters()) {
        expression.append(mergedQueryFilterResult.getFormattedFiltersExpression(currentIndentLength, recordLiteralObjectReferenceExpressionCreator.getLocale()));
      }
    }
  }
}
