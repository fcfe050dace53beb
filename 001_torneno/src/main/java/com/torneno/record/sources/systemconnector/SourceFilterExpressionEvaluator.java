/*
 * Turns a source filter expression into an optional logical expression, with or without a
 * caller-supplied script context.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;

import java.util.Optional;

public interface SourceFilterExpressionEvaluator {
  Optional<LogicalExpression<?>> evaluateSourceFilter(Expression sourceFilter);

  Optional<LogicalExpression<?>> evaluateSourceFilter(Expression sourceFilter, AppianScriptContext scriptContext);
}
