package com.torneno.record.query.validation;

import com.torneno.common.query.FilterOperator;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Static checks only; the class is not instantiable.
 */
public final class QueryTimeCustomFieldFilterValueValidator {

  /**
   * Only these operators accept a list constant. Every other operator needs a scalar.
   */
  private static final List<String> LIST_OPERATORS = ImmutableList.of(
      FilterOperator.BETWEEN.getSymbol(),
      FilterOperator.IN.getSymbol(),
      FilterOperator.NOT_IN.getSymbol()
  );

  private QueryTimeCustomFieldFilterValueValidator() {}

  /**
   * Checks the constant of a filter on a custom field against its operator and the field's type.
   * Is null and not null need no check; between needs a constant of exactly two values; in and not in
   * need a list constant; only between, in and not in accept a list; and every constant must be of the
   * field's type or a list of it.
   * @param filterFieldType type of the filtered custom field value
   * @param constant value to compare against
   * @throws QueryFilterValueValidationException if a Query data filter is invalid
   */
  public static void validateValueOrThrow(Type filterFieldType, String operator, Value constant)
      throws QueryFilterValueValidationException {
    // Null checks take no constant, so the constant is not examined at all.
    if (isOperatorIsNullOrNotNull(operator)) {
      return;
    }

    // Unwrapping the variant makes the size and type checks see the actual value, not its wrapper.
    final Value devariantConstant = Devariant.devariant(constant).external(DefaultSession.getDefaultSession());
    final int constantArraySize = getConstantArraySize(devariantConstant);
    // Between needs exactly two values. A null constant counts as 0 and a scalar as 1, so both
    // fail; a list of {1, 5} passes.
    if (FilterOperator.BETWEEN.getSymbol().equals(operator) && constantArraySize != 2) {
      throw new QueryFilterValueValidationException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_BETWEEN_LENGTH,
          new Object[] {FilterOperator.BETWEEN.getSymbol()});
    }

    final Type constantValueType = devariantConstant.getType();
    if (isOperatorInOrNotIn(operator) && !constantValueType.isListType()) {
      throw new QueryFilterValueValidationException(
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_IN_NOT_IN_SCALAR,
          new Object[] {operator,
          filterFieldType.getTypeName(),
          constantValueType.getTypeName()});
    }

    // A list used with any other operator is a type mismatch. So is an element type that differs
    // from the field's type, even for a list operator.
    if ((!LIST_OPERATORS.contains(operator) && constantValueType.isListType())
        || scalarTypesDoNotMatch(filterFieldType, constantValueType)) {
      throw new QueryFilterValueValidationException(
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_TYPE_MISMATCH,
          new Object[] {operator,
          filterFieldType.getTypeName(),
          constantValueType.getTypeName()});
    }
  }

  private static boolean isOperatorIsNullOrNotNull(String operator) {
    return FilterOperator.IS_NULL.getSymbol().equals(operator) || FilterOperator.NOT_NULL.getSymbol().equals(operator);
  }

  private static boolean isOperatorInOrNotIn(String operator) {
    return FilterOperator.IN.getSymbol().equals(operator) || FilterOperator.NOT_IN.getSymbol().equals(operator);
  }

  private static boolean scalarTypesDoNotMatch(Type recordFieldType, Type constantValueType) {
    return !Type.isListOrScalarOf(constantValueType, recordFieldType);
  }

  /**
   * Returns 0 for null, the element count for a list, and 1 for any scalar.
   */
  private static int getConstantArraySize(Value constant) {
    Type valueType = constant.getType();
    if (constant.isNull()) {
      return 0;
    } else if (valueType.isListType()) {
      Object[] evaluatedConstantValue = (Object[]) constant.getValue();
      return evaluatedConstantValue.length;
    }

    return 1;
  }

}
