/*
 * Turns a record type's stored default filters into query criteria. Filters that hold only a value
 * expression are evaluated through the script engine, and the results are joined into one
 * criterion. A record type that is not a ReadOnlyRecordTypeWithDefaultFilters, or that has no
 * filters, yields null.
 */
package com.torneno.record.query.service;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;

/**
 * The default filters of a record type that carries them ({@link ReadOnlyRecordTypeWithDefaultFilters}):
 * each filter whose value is still an expression gets the expression's value, and all of them
 * must hold.
 */
public class DefaultFilterServiceImpl implements DefaultFilterService {
  /**
   * Shared by every evaluation. Each expression runs in a context built fresh for that call, so
   * nothing carries over from one filter to the next.
   */
  private final AppianScriptEngine scriptEngine;

  public DefaultFilterServiceImpl(AppianScriptEngine scriptEngine) {
    this.scriptEngine = scriptEngine;
  }

  @Override
  public Criteria getEvaluatedDefaultFilters(SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    if (!(recordType instanceof ReadOnlyRecordTypeWithDefaultFilters)) {
      return null;
    }
    List<Filter<TypedValue>> filters = ((ReadOnlyRecordTypeWithDefaultFilters) recordType).getPredefinedFilters();
    if (filters == null || filters.isEmpty()) {
      return null;
    }
    // Keeps the filters' order. Every filter is evaluated before any are combined, so one failing
    // expression aborts the whole call.
    List<Criteria> evaluated = new ArrayList<>();
    for (Filter<TypedValue> filter : filters) {
      evaluated.add(evaluate(filter));
    }
    // A single filter is returned bare. Three filters become one AND expression with three
    // conditions.
    return evaluated.size() == 1 ? evaluated.get(0) : new LogicalExpression<TypedValue>(LogicalOperator.AND, evaluated);
  }

  private Filter<TypedValue> evaluate(Filter<TypedValue> filter) {
    // A filter that already has a value, or has no expression to evaluate, is used unchanged. A
    // stored value therefore wins over an expression.
    if (filter.getValue() != null || filter.getValueExpression() == null || filter.getValueExpression().isEmpty()) {
      return filter;
    }
    try {
      TypedValue value = API.valueToTypedValue(
          scriptEngine.eval(filter.getValueExpression(), AppianScriptContextBuilder.init().build()));
      // The new filter keeps the expression alongside its computed value.
      return new TypedValueFilter(filter.getField(), filter.getOperator(), value, filter.getValueExpression());
    } catch (ScriptException e) {
      // A script failure surfaces as a runtime error that carries the script's own message.
      throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_EVALUATE_FILTERS, e.getMessage());
    }
  }
}
