/*
 * Builds and throws the localized errors for the value parameter of equals and matchingRecords,
 * the handler chosen when inCustomFieldCondition is false. Its incompatibility message lists the
 * acceptable value types rather than naming the operator.
 */
package com.torneno.record.customfields.fn.validateconditionvaluematchequals;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.stream.Collectors;

public class MatchEqualsErrorHandler extends ConditionValueMatchEqualsErrorHandler {
  private static final String ERROR_EQUALS_PREFIX = "customFieldMatch.equals";

  public MatchEqualsErrorHandler(Value field, Value value, String operator,
      Type fieldType, Type valueType, AppianScriptContext context) {
    super(field, value, operator, fieldType, valueType, context);
  }

  @Override
  public void throwIncompatibleValueErrorMessage(List<Type> compatibleValueTypes) {
    String compatibleValueTypesString = formatCompatibleValueTypesForErrorMessage(compatibleValueTypes);
    // The option count comes from the list before date types are narrowed for display, so the four
    // date and time types give .multipleOptions while showing only two names.
    String keySuffix = compatibleValueTypes.size() == 1 ? ".singleOption" : ".multipleOptions";
    throw new ExpressionRuntimeException(ResourceFromBundleAppianInternal.getInternationalizedValue(
        RESOURCE_BUNDLE, ERROR_EQUALS_PREFIX + INVALID_TYPE + keySuffix, locale,
        valueTypeString, compatibleValueTypesString));
  }

  @Override
  protected String formatValueTypesForErrorMessage(Value value) {
    // Renders the computed valueType, unquoted, instead of inspecting the value itself.
    return TypenameForDisplay.typeToString(valueType, locale);
  }

  @Override
  protected String getValueKeyPrefix() {
    return ERROR_EQUALS_PREFIX;
  }

  protected String formatCompatibleValueTypesForErrorMessage(List<Type> compatibleValueTypes) {
    // A field of any date or time type accepts all four such types, but only Type.DATE and
    // Type.TIMESTAMP are shown. A numeric field lists Integer and Double, giving braces around two
    // quoted names.
    if (ValidateConditionValueMatchEqualsFunction.DATE_AND_TIME_TYPES.equals(compatibleValueTypes)) {
      compatibleValueTypes = ValidateConditionValueMatchEqualsFunction.USER_PROVIDED_DATE_AND_TIME_TYPES;
    }

    if (compatibleValueTypes.size() == 1) {
      return "\"" + TypenameForDisplay.typeToString(compatibleValueTypes.get(0), locale) + "\"";
    }

    return "{" + compatibleValueTypes.stream()
        .map(type -> "\"" + TypenameForDisplay.typeToString(type, locale) + "\"")
        .collect(Collectors.joining(", ")) + "}";
  }
}
