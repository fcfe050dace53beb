package com.torneno.common.query;

import com.torneno.core.expr.portable.Type;

/**
 * Checks that a filter's operator can be applied to the type of the field it filters.
 */
public interface FilterValidator {
  /**
   * @throws com.torneno.suiteapi.common.exceptions.AppianRuntimeException with
   *     QUERY_VALIDATOR_FILTER_CANNOT_APPLY_OPERATOR_TO_FIELD when the operator does not apply
   */
  void validate(Filter<?> filter, Type<?> fieldType, String fieldName);
}
