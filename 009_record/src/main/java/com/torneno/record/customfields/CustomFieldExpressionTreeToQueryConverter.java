/*
 * Turns a query-time custom field into query structures by evaluating the field's expression
 * against the record type, converting the resulting Value into a QueryRecordFunctionCall, and
 * asking that call for either a selection node or a Property. Both public methods follow the same
 * order: evaluate first, then convert inside evaluateCustomFieldConversionWithExceptionWrapping,
 * which is keyed by the field name. The adsFilterService given at construction is used only on the
 * Property path.
 */
package com.torneno.record.customfields;

import com.appian.data.client.api.query.Property;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.selection.QuerySelectionNode;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.queryrecordconversion.NestedCustomFieldEvaluator;
import com.torneno.record.queryrecordconversion.QueryCDTToQueryRecordExprTreeConverter;
import com.torneno.record.queryrecordconversion.QueryRecordExprTreeConversionParams;
import com.torneno.record.queryrecordconversion.QueryRecordFunctionCall;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.services.spring.ServiceContextProvider;

public class CustomFieldExpressionTreeToQueryConverter implements QueryTimeCustomFieldToQueryConverter{

  private final ServiceContextProvider serviceContextProvider;
  private final QueryCDTToQueryRecordExprTreeConverter queryCDTToQueryRecordExprTreeConverter;
  private final AdsFilterService adsFilterService;

  public CustomFieldExpressionTreeToQueryConverter(
      ServiceContextProvider serviceContextProvider,
      QueryCDTToQueryRecordExprTreeConverter queryCDTToQueryRecordExprTreeConverter,
      AdsFilterService adsFilterService) {
    this.serviceContextProvider = serviceContextProvider;
    this.queryCDTToQueryRecordExprTreeConverter = queryCDTToQueryRecordExprTreeConverter;
    this.adsFilterService = adsFilterService;
  }

  @Override
  public QuerySelectionNode buildQuerySelectionNode(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      ReadOnlyRecordSourceField customField,
      boolean isAnalystCustomField
  ) {
    // A new evaluator is built on every call, so no evaluation state carries over between fields.
    // Evaluation runs outside the wrapping lambda below, so its failures are not passed through
    // the field-name wrapper; only conversion failures are.
    NestedCustomFieldEvaluator nestedCustomFieldEvaluator = new NestedCustomFieldEvaluator(recordTypeDefinition, null);
    Value evalValue = nestedCustomFieldEvaluator.evaluateCustomField(customField, serviceContextProvider);
    return NestedCustomFieldEvaluator.evaluateCustomFieldConversionWithExceptionWrapping(customField.getFieldName(), () -> {
      // Conversion takes the evaluated value together with the same custom field and resolver that
      // are packed into the params, so the params and the direct arguments always describe one
      // field.
      QueryRecordFunctionCall queryRecordFunctionCall = queryCDTToQueryRecordExprTreeConverter.convertQueryRecordFunctionCall(
          evalValue,
          recordTypeDefinition,
          customField,
          new QueryRecordExprTreeConversionParams(customField, 0, recordTypeResolver, false));
      // isAnalystCustomField is not used anywhere else in this method; it only reaches the
      // function call's node building.
      return queryRecordFunctionCall.buildQuerySelectionNode(customField, isAnalystCustomField);
    });
  }

  public Property buildAdsQueryForField(
      SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      ReadOnlyRecordSourceField customField
  ) {
    NestedCustomFieldEvaluator nestedCustomFieldEvaluator = new NestedCustomFieldEvaluator(baseRecordTypeDefinition, null);
    Value evalValue = nestedCustomFieldEvaluator.evaluateCustomField(customField, serviceContextProvider);
    return NestedCustomFieldEvaluator.evaluateCustomFieldConversionWithExceptionWrapping(customField.getFieldName(), () -> {
      QueryRecordFunctionCall queryRecordFunctionCall = queryCDTToQueryRecordExprTreeConverter.convertQueryRecordFunctionCall(
          evalValue,
          baseRecordTypeDefinition,
          customField,
          new QueryRecordExprTreeConversionParams(customField, 0, recordTypeResolver, false));
      // This is the only use of the adsFilterService that the factory handed to this converter.
      return queryRecordFunctionCall.buildAdsQueryForField(adsFilterService);
    });
  }
}
