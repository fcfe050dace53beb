package com.torneno.record.sources.systemconnector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.type.cdt.value.RelatedRecordSyncFilter;
import java.util.List;
import java.util.Optional;

/**
 * Evaluates a record source's sync filter expression: into a query filter, or into the related
 * record sync filters that it configures.
 */
public interface SyncFilterExpressionEvaluator extends SourceFilterExpressionEvaluator {

  /** Whether the expression configures related record sync filters (invalid ones count as none). */
  boolean usesRelatedRecordSyncFilter(Expression sourceFilterExpr, AppianScriptContext scriptContextWithBindings);

  /** The related record sync filters that the expression configures; empty if it configures none. */
  Optional<List<RelatedRecordSyncFilter>> getRelatedRecordSyncFilterConfigs(Expression sourceFilterExpr);

  /** As {@link #getRelatedRecordSyncFilterConfigs}, in the given context; invalid filters give empty. */
  Optional<List<RelatedRecordSyncFilter>> getRelatedRecordSyncFilterConfigsWithExceptionHandling(
      Expression sourceFilterExpr, AppianScriptContext scriptContextWithBindings);
}
