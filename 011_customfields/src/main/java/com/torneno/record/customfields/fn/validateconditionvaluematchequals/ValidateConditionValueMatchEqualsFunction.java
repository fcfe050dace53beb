package com.torneno.record.customfields.fn.validateconditionvaluematchequals;

import com.torneno.core.Constants;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.QueryRecordExprTreeConstants;
import com.torneno.record.customfields.fn.GetCustomFieldParameterReturnTypeFunction;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Evaluates the custom field validation for the value parameter in the equals and matchingRecords functions.
 */
public class ValidateConditionValueMatchEqualsFunction extends Function {
  public static final String FN_NAME = "validateConditionValueMatchEquals";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String[] KEYWORDS = new String[]{"field", "value", "operator", "inCustomFieldCondition"};
  /**
   * The order matters: MatchEqualsErrorHandler compares this list with List.equals, and
   * getCompatibleValueTypes returns it unchanged.
   */
  protected static final List<Type> DATE_AND_TIME_TYPES =
      Arrays.asList(Type.DATE, Type.DATE_WITH_TZ, Type.TIMESTAMP, Type.TIMESTAMP_WITH_TZ);
  protected static final List<Type> USER_PROVIDED_DATE_AND_TIME_TYPES = Arrays.asList(Type.DATE, Type.TIMESTAMP);
  private static final Set<Type> SYSTEM_PROVIDED_DATE_AND_TIME_TYPES =
      ImmutableSet.of(Type.DATE_WITH_TZ, Type.TIMESTAMP_WITH_TZ, Type.LIST_OF_DATE_WITH_TZ,
          Type.LIST_OF_TIMESTAMP_WITH_TZ);
  private static final Integer PARAMETERS = 4;

  protected static final String BETWEEN = "between";
  protected static final String IN = "in";
  protected static final String NOT_IN = "not in";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, PARAMETERS, PARAMETERS);

    Value conditionField = value[0];
    // Values of the time-zone date/time types, single or list, are replaced by their external form
    // for the session before their type is checked.
    Value conditionValue = SYSTEM_PROVIDED_DATE_AND_TIME_TYPES.contains(value[1].getType())
        ? value[1].external(context.getSession())
        : value[1];
    // Lower-cased so that the case-sensitive operator switch in ConditionValueErrorHandler matches
    // "between", "in" and "not in".
    String conditionOperator = Type.STRING.castStorage(value[2], context).toLowerCase();
    // BOOLEAN storage is an Integer. Any stored value other than Constants.BOOLEAN_TRUE counts as
    // false.
    boolean inCustomFieldCondition =
        Type.BOOLEAN.castStorage(value[3], context).equals(Constants.BOOLEAN_TRUE);

    validateValueOrEqualsParameter(conditionField, conditionValue, inCustomFieldCondition, conditionOperator, context);

    // Success returns null. Every failure is an exception thrown by the error handler.
    return Type.NULL.nullValue();
  }

  public static void validateValueOrEqualsParameter(Value field, Value value,
      boolean inCustomFieldCondition, String operator, AppianScriptContext context) {
    Type fieldType = GetCustomFieldParameterReturnTypeFunction.getReturnType(field);
    Type valueType = GetCustomFieldParameterReturnTypeFunction.getReturnType(value);

    // The flag selects only the message wording. The validation rules are the same for both
    // handlers.
    ConditionValueMatchEqualsErrorHandler errorHandler =
        inCustomFieldCondition ? new ConditionValueErrorHandler(
            field, value, operator, fieldType, valueType, context)
            : new MatchEqualsErrorHandler(field, value, operator, fieldType, valueType, context);

    validateValueOrEqualsParameter(field, value, operator, fieldType, valueType, errorHandler);
  }

  /**
   * Checks the value parameter of an expression and throws an error:
   *  1. if the value is a record field
   *  2. if the value is or contains a custom field function
   *  3. if the field and value parameters are not compatible
   *  4. if the between condition has other than 2 values
   * The compatibility checks are skipped when the field is an invalid record field.
   *
   * @param field                    record field or value from the expression
   * @param value                    value to validate
   * @param operator                 operator in the expression
   * @param fieldType                the return type of the field
   * @param valueType                the return type of the value
   * @param errorHandler             handler that builds the errors for either conditions or equals
   */
  static void validateValueOrEqualsParameter(Value field, Value value, String operator, Type fieldType,
      Type valueType, ConditionValueMatchEqualsErrorHandler errorHandler) {
    Object valueVal = value.getValue();
    // These two checks run before the invalid-field return below, so they apply even when the
    // field is an invalid record field.
    if (valueVal instanceof RecordField) {
      errorHandler.throwValueIsRecordFieldException();
    } else if (valueIsOrHasCustomFieldFunction(value)) {
      errorHandler.throwValueContainsCustomFieldFunctionException();
    }

    // For an invalid record field, both the type check and the between element-count check are
    // skipped.
    if (field.getValue() instanceof RecordField && !((RecordField) field.getValue()).getRecordFieldData().isValid()) {
      return;
    }

    List<Type> compatibleValueTypes = getCompatibleValueTypes(fieldType, operator);
    // A null value always passes the type check.
    boolean valueIsIncompatible = (valueVal != null && !compatibleValueTypes.contains(valueType));
    // Both the type failure and the element-count failure produce the same incompatible-value
    // error.
    if (valueIsIncompatible || valueHasIncorrectNumberOfElements(value, operator)) {
      errorHandler.throwIncompatibleValueErrorMessage(compatibleValueTypes);
    }
  }

  /**
   * Returns the compatible value types based on the field type and on whether the operator is between, in or not in
   *
   * @param fieldType                The type of the field.
   * @param operator                 operator in the expression
   */
  protected static List<Type> getCompatibleValueTypes(Type fieldType, String operator) {
    // Integer and Double fields accept either numeric type. For example, with "=" an Integer field
    // accepts INTEGER or DOUBLE, and with "in" it accepts LIST_OF_INTEGER or LIST_OF_DOUBLE.
    boolean fieldIsNumeric = fieldType.equals(Type.INTEGER) || fieldType.equals(Type.DOUBLE);

    if (BETWEEN.equalsIgnoreCase(operator) || IN.equalsIgnoreCase(operator) || NOT_IN.equalsIgnoreCase(operator)) {
      return getCompatibleValueListTypes(fieldType, fieldIsNumeric);
    }
    if (fieldIsNumeric) {
      return Arrays.asList(Type.INTEGER, Type.DOUBLE);
    }
    // Any of the four date/time field types accepts any of the four for a single value.
    if (DATE_AND_TIME_TYPES.contains(fieldType)) {
      return DATE_AND_TIME_TYPES;
    }
    return Collections.singletonList(fieldType);
  }

  protected static boolean valueIsOrHasCustomFieldFunction(Value value) {
    // Only the value itself and the top-level elements of a variant list are inspected. Deeper
    // nesting is not examined.
    if (QueryRecordExprTreeConstants.QNAME.equals(value.getType().typeOf().getQName())) {
      return true;
    }

    if (Type.LIST_OF_VARIANT.equals(value.getType())) {
      return Arrays.stream((Variant[]) value.getValue())
          .anyMatch(el -> QueryRecordExprTreeConstants.QNAME.equals(el.getType().typeOf().getQName()));
    }

    return false;
  }

  /**
   * Returns the compatible value list types from the field type
   *
   * @param fieldType                the return type of the field
   * @param fieldIsNumeric           boolean value indicating whether type of field parameter is
   *                                 numeric
   */
  private static List<Type> getCompatibleValueListTypes(Type fieldType, boolean fieldIsNumeric) {
    if (fieldIsNumeric) {
      return Arrays.asList(Type.LIST_OF_INTEGER, Type.LIST_OF_DOUBLE);
    }
    // Non-numeric fields get only their own list type. For example, a DATE field with "in" accepts
    // LIST_OF_DATE but not LIST_OF_TIMESTAMP.
    return Collections.singletonList(fieldType.listOf());
  }

  /**
   * Checks that the value of a between condition does not have other than 2 elements
   *
   * @param value    value to validate
   * @param operator operator in the expression
   */
  private static boolean valueHasIncorrectNumberOfElements(Value value, String operator) {
    // Between needs exactly two elements: {1, 5} passes, while {1} or {1, 5, 9} fails. A null
    // value passes, and any other value that is not an array fails.
    Object val = value.getValue();
    return operator.equalsIgnoreCase(BETWEEN) && val != null
        && (!val.getClass().isArray() || 2 != Array.getLength(val));
  }

  /**
   * Returns an array of keywords mapping values to the parameter
   *
   * @return keywords array
   */
  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }
}
