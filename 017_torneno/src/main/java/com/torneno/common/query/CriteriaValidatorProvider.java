/*
 * Decides which criteria types a query may hold and which operators suit a field's type. The
 * validator it returns applies this rule and throws when the operator does not fit the field.
 */
package com.torneno.common.query;

import com.google.common.collect.ImmutableList;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Says which criteria types a query may hold, and which field types each filter operator applies
 * to: ordering operators to numbers, dates and times; text operators to text; null checks,
 * equality and membership to any field that is not a record.
 */
public class CriteriaValidatorProvider {
  /**
   * Only logical expressions and filters pass isValidCriteriaType. Any other Criteria
   * implementation fails it.
   */
  private static final ImmutableList<Class> VALID_CRITERIA_TYPES = ImmutableList.of(LogicalExpression.class, Filter.class);
  private static final Type<?>[] ORDERED = {Type.INTEGER, Type.DOUBLE, Type.DATE, Type.TIME, Type.TIMESTAMP,
      Type.DATE_WITH_TZ, Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S};
  private static final Type<?>[] TEXT = {Type.STRING, Type.USERNAME, Type.USER_OR_GROUP};

  public ImmutableList<Class> getValidCriteriaTypes() {
    return VALID_CRITERIA_TYPES;
  }

  public boolean isValidCriteriaType(Criteria criteria) {
    // A null criteria fails, because isInstance returns false for null.
    return getValidCriteriaTypes().stream().anyMatch(c -> c.isInstance(criteria));
  }

  public FilterValidator getFilterValidator(FilterOperator operator) {
    // The returned check ignores its filter argument. It decides only from the operator chosen
    // here and the field type given to it.
    return (filter, fieldType, fieldName) -> {
      if (!applies(operator, fieldType)) {
        // For example, GREATER_THAN on a STRING field fails with the symbol ">" and the field's
        // name.
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_FILTER_CANNOT_APPLY_OPERATOR_TO_FIELD,
            operator.getSymbol(), fieldName);
      }
    };
  }

  private static boolean applies(FilterOperator operator, Type<?> fieldType) {
    switch (operator) {
      // A null check applies to every field, including one with no known type.
      case IS_NULL:
      case NOT_NULL:
        return true;
      case LESS_THAN:
      case LESS_EQUALS_THAN:
      case GREATER_THAN:
      case GREATER_EQUALS_THAN:
      case BETWEEN:
        // Ordering operators need a known numeric, date, time or interval type. A null type fails.
        return fieldType != null && Type.isOneOf(fieldType, ORDERED);
      case INCLUDES:
      case NOT_INCLUDES:
      case STARTS_WITH:
      case NOT_STARTS_WITH:
      case ENDS_WITH:
      case NOT_ENDS_WITH:
      case SEARCH:
        // Text operators and SEARCH need a text or user type.
        return fieldType != null && Type.isOneOf(fieldType, TEXT);
      default:
        // This branch covers EQUALS, NOT_EQUALS, IN and NOT_IN. They accept a field of unknown
        // type and reject only a record-type field.
        return fieldType == null || !fieldType.isRecordType();
    }
  }
}
