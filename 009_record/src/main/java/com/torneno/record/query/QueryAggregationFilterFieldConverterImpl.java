/*
 * Rewrites aggregation filters whose query filters name fields by expression references, so that
 * they name each field by its query info instead. Each reference is evaluated with the script
 * engine into a RecordField and checked by the caller's validator. Each filter value is then
 * checked against the field type and operator. Nested logical expressions are handled recursively
 * and share one per-call map, so each distinct reference is evaluated and validated at most once.
 */
package com.torneno.record.query;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.validation.QueryFilterFieldValidationException;
import com.torneno.record.query.validation.QueryFilterFieldValidator;
import com.torneno.record.query.validation.QueryFilterValueValidationException;
import com.torneno.record.query.validation.QueryTimeCustomFieldFilterValueValidator;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.AggregationFilter;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryAggregationFilterFieldConverterImpl implements QueryAggregationFilterFieldConverter {

  private final AppianScriptEngine appianScriptEngine;

  public QueryAggregationFilterFieldConverterImpl(AppianScriptEngine appianScriptEngine) {
    this.appianScriptEngine = appianScriptEngine;
  }

  @Override
  public List<AggregationFilter> convertReferencesToQueryInfo(QueryFilterFieldValidator validator,
      List<AggregationFilter> aggregationFilters, AppianScriptContext context)
      throws QueryFilterFieldValidationException, QueryFilterValueValidationException {

    // To avoid validating and resolving the same fields repeatedly
    Map<String, RecordFieldData> fieldRefsToFieldData = new HashMap<>();
    List<AggregationFilter> convertedAggregationFilters = new ArrayList<>();

    for(AggregationFilter aggregationFilter : aggregationFilters) {

      // A new filter is built for each input, with the target type copied and the target and
      // filters converted, and the input list is not changed.
      AggregationFilter convertedAggregationFilter = new AggregationFilter();
      convertedAggregationFilter.setFilterTargetType(
          aggregationFilter.getFilterTargetType());
      convertedAggregationFilter.setFilterTarget(convertFilterTarget(aggregationFilter));
      convertedAggregationFilter.setFilters(convertLogicalExpression(validator,
          aggregationFilter.getFilters(), context, fieldRefsToFieldData));

      convertedAggregationFilters.add(convertedAggregationFilter);
    }

    return convertedAggregationFilters;
  }

  private Variant convertFilterTarget(AggregationFilter aggregationFilter) {
    // The existing target must be a String; it is rewrapped as a STRING-typed Variant.
    return new Variant(Type.STRING.valueOf((String) aggregationFilter.getFilterTarget()));
  }

  private LogicalExpression convertLogicalExpression(QueryFilterFieldValidator validator,
      LogicalExpression logicalExpression, AppianScriptContext context,
      Map<String, RecordFieldData> fieldRefsToFieldData)
      throws QueryFilterFieldValidationException, QueryFilterValueValidationException {

    List<Object> variantCdts = new ArrayList<>();

    // Each element must be a nested LogicalExpression, which is converted recursively with the
    // same cache, or a QueryFilter. Anything else throws UnsupportedOperationException. Converted
    // elements are stored as Variants of their values.
    for(Object filter : logicalExpression.getLogicalExpressionOrFilterOrSearch()) {
      if(filter instanceof LogicalExpression) {
        variantCdts.add(new Variant(convertLogicalExpression(validator,
            (LogicalExpression) filter, context, fieldRefsToFieldData).toValue()));
      } else if (filter instanceof QueryFilter) {
        // Changes are applied to a new QueryFilter built from the input, so setField below acts on
        // that object.
        QueryFilter convertedQueryFilter = new QueryFilter((QueryFilter) filter);
        RecordFieldData fieldData = getRecordFieldDataFromReference(validator, convertedQueryFilter.getField(), fieldRefsToFieldData, context);
        convertedQueryFilter.setField(fieldData.getQueryInfo());
        // Runs after the field is resolved, because the value check needs the field's type.
        // Example: a reference resolving to a numeric field is validated against that type for the
        // given operator.
        QueryTimeCustomFieldFilterValueValidator.validateValueOrThrow(fieldData.getType(), convertedQueryFilter.getOperator(), convertedQueryFilter.getValue());
        variantCdts.add(new Variant(convertedQueryFilter.toValue()));
      } else {
        throw new UnsupportedOperationException("Invalid input to logical expression: " + filter);
      }
    }

    LogicalExpression convertedLogicalExpression = new LogicalExpression();
    // The operator, such as AND or OR, is carried over unchanged; only the children are rewritten.
    convertedLogicalExpression.setOperator(logicalExpression.getOperator());
    convertedLogicalExpression.setLogicalExpressionOrFilterOrSearch(variantCdts);
    return convertedLogicalExpression;
  }

  private RecordField getRecordFieldFromReference(String fieldReference,
      AppianScriptContext context) {
    try {
      // Evaluation and the cast are both inside the try, so a failed evaluation and a result that
      // is not a RecordField both become RECORD_FILTERS_FIELD_NOT_RECORD_FIELD naming the
      // reference.
      Value result = appianScriptEngine.eval(fieldReference, context);
      return (RecordField)result.getValue();
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.RECORD_FILTERS_FIELD_NOT_RECORD_FIELD, new Object[] {fieldReference});
    }
  }

  private RecordFieldData getRecordFieldDataFromReference(QueryFilterFieldValidator validator,
      String fieldReference, Map<String, RecordFieldData> fieldRefsToFieldData, AppianScriptContext context)
      throws QueryFilterFieldValidationException {

    // The cache is keyed by the raw reference text, so two differently written references to the
    // same field are each evaluated once.
    RecordFieldData fieldData = fieldRefsToFieldData.get(fieldReference);
    if(fieldData != null) {
      return fieldData;
    }

    RecordField recordField = getRecordFieldFromReference(fieldReference, context);
    // Validation happens before caching, so a field that fails validation throws and is never
    // stored.
    validator.validateRecordField(recordField);
    fieldData = recordField.getRecordFieldData();
    fieldRefsToFieldData.put(fieldReference, fieldData);
    return fieldData;
  }
}
