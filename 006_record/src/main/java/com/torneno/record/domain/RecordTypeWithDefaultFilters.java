/*
 * Defines a view of a record type summary that adds its predefined filters and the expression sets
 * for dashboards, a single dashboard by UUID, and related actions.
 */
package com.torneno.record.domain;

import com.torneno.common.query.Filter;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;
import java.util.Set;

public interface RecordTypeWithDefaultFilters extends RecordTypeSummary {
  List<Filter<TypedValue>> getPredefinedFilters();

  Set<String> getExpressionsDashboard();

  Set<String> getExpressionsDashboard(String dashboardUuid);

  Set<String> getExpressionsRelatedActions();
}
