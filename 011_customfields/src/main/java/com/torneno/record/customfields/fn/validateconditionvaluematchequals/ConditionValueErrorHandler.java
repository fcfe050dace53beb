/*
 * Builds and throws the localized errors for a value checked inside a custom field condition, the
 * handler chosen when inCustomFieldCondition is true. It fills in the base class hooks: the
 * resource key prefix for value errors, how the offending value's types are rendered, and an
 * incompatibility message keyed by the operator.
 */
package com.torneno.record.customfields.fn.validateconditionvaluematchequals;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class ConditionValueErrorHandler extends ConditionValueMatchEqualsErrorHandler {
  public static final String CUSTOM_FIELD_CONDITION_OPERATOR_KEY = "customFieldCondition.operator";
  public static final String CUSTOM_FIELD_CONDITION_VALUE_KEY = "customFieldCondition.value";
  public static final String IN_OR_NOT_IN_KEY_SUFFIX = ".inOrNotIn";
  private static final String BETWEEN_KEY_SUFFIX = ".between";

  public ConditionValueErrorHandler(Value field, Value value, String operator,
      Type fieldType, Type valueType, AppianScriptContext context) {
    super(field, value, operator, fieldType, valueType, context);
  }

  /**
   * Every call throws; the message names the operator, the field type and the value type text
   * computed once in the base constructor.
   */
  @Override
  public void throwIncompatibleValueErrorMessage(List<Type> compatibleValueTypes) {
    String errorMessage = getInvalidValueErrorMessage(operator, locale, valueTypeString);
    throw new ExpressionRuntimeException(errorMessage);
  }

  @Override
  protected String formatValueTypesForErrorMessage(Value value) {
    // Runs from the base constructor, after locale is assigned. A single value renders as one
    // quoted type name; a list of variants renders each element's type quoted inside braces, so
    // two elements give {"first type", "second type"}.
    if (!Type.LIST_OF_VARIANT.equals(value.getType())) {
      return "\"" + TypenameForDisplay.typeToString(value.getType(), locale) + "\"";
    }
    Variant[] array = (Variant[]) value.getValue();

    return "{" + Arrays.stream(array)
        .map(x -> "\"" + TypenameForDisplay.typeToString(x.getType(), locale) + "\"")
        .collect(Collectors.joining(", ")) + "}";
  }

  private String getInvalidValueErrorMessage(String operator, Locale locale, String valueTypeString) {
    String fieldTypeString = TypenameForDisplay.typeToString(fieldType, locale);
    String resourceKeySuffix = getResourceKeySuffix(operator);
    return ResourceFromBundleAppianInternal.getInternationalizedValue(RESOURCE_BUNDLE,
        CUSTOM_FIELD_CONDITION_OPERATOR_KEY + INVALID_FOR_TYPE + resourceKeySuffix, locale,
        operator, fieldTypeString, valueTypeString);
  }

  @Override
  protected String getValueKeyPrefix() {
    return CUSTOM_FIELD_CONDITION_VALUE_KEY;
  }

  /**
   * The match is case-sensitive, and the function's eval lowercases the operator first. For
   * "between" the key becomes customFieldCondition.operator.invalidForType.between, for "in" or
   * "not in" it ends in .inOrNotIn, and any other operator uses the bare .invalidForType key.
   */
  private String getResourceKeySuffix(String operator) {
    switch (operator) {
      case ValidateConditionValueMatchEqualsFunction.BETWEEN:
        return BETWEEN_KEY_SUFFIX;
      case ValidateConditionValueMatchEqualsFunction.IN:
      case ValidateConditionValueMatchEqualsFunction.NOT_IN:
        return IN_OR_NOT_IN_KEY_SUFFIX;
      default:
        return "";
    }
  }
}
