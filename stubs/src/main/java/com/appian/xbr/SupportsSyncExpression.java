// Replacement for the data service client's sync-expression helpers.
package com.appian.xbr;

import java.util.Optional;

/** A source synced by expressions. */
public interface SupportsSyncExpression {
  String getFullSyncExpressionUuid();

  Optional<String> getPartialSyncExpressionUuid();
}
