/*
 * Turns a stored logical expression value into a tree of typed-value query criteria. The public
 * method walks the expression's items in order and hands filters to convertToFilterBean. It
 * recurses into nested expressions, wraps search values in a Search, and joins the results with
 * the expression's operator.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.SearchConstants;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.value.QueryFilter;

/**
 * Converts a logical expression held as a data type value into query criteria over typed values.
 */
public class LogicalExpressionToBeanConverter {

  /**
   * @throws AppianException when a filter names no known operator, or an item is neither a filter,
   *     a logical expression nor a search
   */
  public LogicalExpression<TypedValue> convertToLogicalExpressionBean(com.torneno.type.cdt.value.LogicalExpression expression)
      throws AppianException {
    List<Criteria> conditions = new ArrayList<>();
    // Items keep their order, and an empty item list gives an expression with no conditions.
    for (Object item : expression.getLogicalExpressionOrFilterOrSearch()) {
      if (item instanceof QueryFilter) {
        conditions.add(convertToFilterBean((QueryFilter) item));
      } else if (item instanceof com.torneno.type.cdt.value.LogicalExpression) {
        conditions.add(convertToLogicalExpressionBean((com.torneno.type.cdt.value.LogicalExpression) item));
      } else if (item instanceof Value && SearchConstants.QNAME.equals(((Value<?>) item).getType().getQName())) {
        conditions.add(new Search<TypedValue>((String) ((Record) ((Value<?>) item).getValue()).get("searchQuery")));
      } else {
        // Any other item stops the whole conversion, so no partial expression comes back.
        throw new AppianException(ErrorCode.QUERY_RECORD_FILTER_LOGICAL_EXPRESSION_MISSING_CRITERIA);
      }
    }
    // A missing operator means AND; otherwise its constant name must match a LogicalOperator, or
    // Enum.valueOf throws IllegalArgumentException.
    LogicalOperator operator = expression.getOperator() == null ? LogicalOperator.AND
        : LogicalOperator.valueOf(expression.getOperator().name());
    return new TypedValueLogicalExpression(operator, conditions);
  }

  TypedValueFilter convertToFilterBean(QueryFilter filter) throws AppianException {
    FilterOperator operator = FilterOperator.get(filter.getOperator());
    // FilterOperator.get gives null for an operator it does not know, and the error carries both
    // the field and the operator text.
    if (operator == null) {
      throw new AppianException(ErrorCode.QUERY_RECORD_FILTER_INVALID_OPERATOR, filter.getField(), filter.getOperator());
    }
    // A null filter value gives a filter whose typed value is null rather than a converted null.
    TypedValue value = filter.getValue().isNull() ? null : API.valueToTypedValue(filter.getValue().toValue());
    return new TypedValueFilter(filter.getField(), operator, value);
  }
}
