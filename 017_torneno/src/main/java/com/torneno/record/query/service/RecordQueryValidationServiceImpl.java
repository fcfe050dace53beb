/*
 * Validates and simplifies the parts of a record query before it runs. Sorts are checked as one
 * list. Criteria are checked by recursing through logical expressions down to filters and
 * searches. Empty searches and emptied expressions are removed on the way back up, so a caller
 * receives either null or criteria with something to apply.
 */
package com.torneno.record.query.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Search;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.SortInfo;

/**
 * Checks the sorts and criteria of a record query before it is built. Criteria come back in a
 * normal form: logical expressions without conditions are dropped and one-condition AND/OR
 * expressions are replaced by their condition.
 */
public class RecordQueryValidationServiceImpl implements RecordQueryValidationService {

  /** Each sort needs a field, and a field is sorted on once. */
  @Override
  public void validateSortInfo(List<SortInfo> sortInfos) {
    // No sort list means no sorting, which is valid.
    if (sortInfos == null) {
      return;
    }
    Set<String> fields = new HashSet<>();
    for (SortInfo sortInfo : sortInfos) {
      // A null entry is reported the same way as a blank field.
      String field = sortInfo == null ? null : sortInfo.getField();
      if (field == null || field.trim().isEmpty()) {
        throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_SORTING_BLANK_FIELD);
      }
      // Fields are compared exactly as given. For [name, name], the second entry fails, while name
      // and Name do not clash.
      if (!fields.add(field)) {
        throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_CANNOT_SORT_BY_MULTIPLE_FIELDS, field);
      }
    }
  }

  /** @return the normalized criteria, or null when nothing filters */
  @Override
  public Criteria getValidatedCriteria(Criteria originalCriteria) {
    if (originalCriteria == null) {
      return null;
    }
    // A filter is checked but never rewritten, so the same object comes back.
    if (originalCriteria instanceof Filter) {
      validateFilter((Filter<?>) originalCriteria);
      return originalCriteria;
    }
    if (originalCriteria instanceof LogicalExpression) {
      LogicalExpression<?> expression = (LogicalExpression<?>) originalCriteria;
      if (expression.getOperator() == null) {
        throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_LOGICAL_EXPRESSION_INVALID_OPERATOR, "null");
      }
      List<Criteria> conditions = new ArrayList<>();
      // Each condition is normalized first, and conditions that normalize to null are dropped. For
      // AND(f1, blank search), only f1 is kept.
      for (Criteria condition : expression.getConditions()) {
        Criteria validated = getValidatedCriteria(condition);
        if (validated != null) {
          conditions.add(validated);
        }
      }
      if (conditions.isEmpty()) {
        return null;
      }
      // NOT keeps its wrapper even with a single condition, because removing it would invert the
      // meaning. AND(f1) and OR(f1) both become f1.
      if (conditions.size() == 1 && expression.getOperator() != com.torneno.common.query.LogicalOperator.NOT) {
        return conditions.get(0);
      }
      // When the kept conditions equal the original list, the original expression object is
      // returned. Otherwise a new expression is built with the same operator and the kept
      // conditions.
      return conditions.equals(expression.getConditions()) ? expression
          : new LogicalExpression<>(expression.getOperator(), conditions);
    }
    if (originalCriteria instanceof Search) {
      String term = ((Search<?>) originalCriteria).getSearchQuery();
      // A search with no term, or only spaces, filters nothing and is dropped.
      return term == null || term.trim().isEmpty() ? null : originalCriteria;
    }
    // Any other kind of criteria is rejected, and the error names its class.
    throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_LOGICAL_EXPRESSION_MISSING_CRITERIA,
        originalCriteria.getClass().getSimpleName());
  }

  private static void validateFilter(Filter<?> filter) {
    if (filter.getField() == null || filter.getField().trim().isEmpty()) {
      throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_BLANK_FIELD_NAME);
    }
    FilterOperator operator = filter.getOperator();
    if (operator == null) {
      throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_INVALID_OPERATOR, filter.getField(), null);
    }
    if (operator == FilterOperator.BETWEEN) {
      // BETWEEN needs exactly two bounds once the value is in plain form. A single value or three
      // values are rejected.
      Object value = AdsFilterServiceImpl.toPlain(filter.getValue());
      if (!(value instanceof List) || ((List<?>) value).size() != 2) {
        throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_BETWEEN_LENGTH,
            filter.getField());
      }
    }
  }
}
