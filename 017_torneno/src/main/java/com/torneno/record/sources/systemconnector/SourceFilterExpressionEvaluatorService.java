package com.torneno.record.sources.systemconnector;

import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.portable.Value;
import java.util.Map;

/**
 * The evaluation steps behind a {@link SyncFilterExpressionEvaluator}.
 */
public interface SourceFilterExpressionEvaluatorService {
  /** Evaluates the sync filter expression in the context, giving its configured filters. */
  Value<?> getSyncFilterConfigs(Expression sourceFilterExpr, AppianScriptContext context);

  /** Whether the evaluated configs are a list of variants or related record sync filters. */
  boolean isListOfVariantOrRelatedRecordSourceFilter(Value<?> syncFilterConfigs);

  /** Builds a query logical expression from its map form. */
  LogicalExpression<?> buildLogicalExpression(Map<String, Object> logicalExprMap);
}
