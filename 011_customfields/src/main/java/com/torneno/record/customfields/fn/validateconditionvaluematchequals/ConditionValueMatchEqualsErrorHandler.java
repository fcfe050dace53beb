/*
 * Shared base for the error builders that validate the value parameter of equals, matchingRecords
 * and custom field conditions. It captures the field, value, operator, their computed types and
 * the context's locale once. Subclasses supply the resource key prefix, the value type rendering
 * and the incompatibility message. Each public throw method raises an ExpressionRuntimeException
 * with text from one resource bundle.
 */
package com.torneno.record.customfields.fn.validateconditionvaluematchequals;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.Locale;

public abstract class ConditionValueMatchEqualsErrorHandler {
  public static final String RECORD_FIELD_KEY_SUFFIX = ".recordField";
  public static final String CUSTOM_FIELD_FUNCTION_KEY_SUFFIX = ".customFieldFunction";

  protected static final String RESOURCE_BUNDLE = "text.java.com.torneno.core.custom-fields.resources";
  protected static final String INVALID_FOR_TYPE = ".invalidForType";
  protected static final String INVALID_TYPE = ".invalidType";

  protected final Type fieldType;
  protected final Type valueType;
  protected final String valueTypeString;

  protected Value field;
  protected Value value;
  protected String operator;
  protected AppianScriptContext context;
  protected Locale locale;

  protected ConditionValueMatchEqualsErrorHandler(Value field, Value value, String operator,
      Type fieldType, Type valueType, AppianScriptContext context) {
    this.field = field;
    this.value = value;
    this.operator = operator;
    this.context = context;
    this.locale = context.getLocale();
    this.fieldType = fieldType;
    this.valueType = valueType;
    // This overridable method is called during construction, before any subclass fields are set,
    // so implementations may rely only on base fields assigned above, such as locale and
    // valueType.
    this.valueTypeString = formatValueTypesForErrorMessage(value);
  }

  public void throwValueIsRecordFieldException() {
    // The key is the subclass prefix plus .recordField, and the value, rendered with the context's
    // session, is the message argument.
    throw new ExpressionRuntimeException(ResourceFromBundleAppianInternal.getInternationalizedValue(
          RESOURCE_BUNDLE, getValueKeyPrefix() + RECORD_FIELD_KEY_SUFFIX, locale, value.toString(context.getSession())));
  }

  public void throwValueContainsCustomFieldFunctionException() {
    // An array underneath selects the list wording for the message argument, so a list containing
    // a custom field function reads differently from a single one.
    String bundleString = value.getValue().getClass().isArray() ? "customFieldFunction.list.displayType"
        : "customFieldFunction.displayType";
    String replacement = ResourceFromBundleAppianInternal.getInternationalizedValue(
        RESOURCE_BUNDLE, bundleString, locale);
    throw new ExpressionRuntimeException(ResourceFromBundleAppianInternal.getInternationalizedValue(
        RESOURCE_BUNDLE, getValueKeyPrefix() + CUSTOM_FIELD_FUNCTION_KEY_SUFFIX, locale, replacement));
  }

  protected abstract String getValueKeyPrefix();

  public abstract void throwIncompatibleValueErrorMessage(List<Type> compatibleValueTypes);

  protected abstract String formatValueTypesForErrorMessage(Value value);

  String getValueTypeString() {
    return valueTypeString;
  }
}
