/*
 * Computes custom field results and warnings for a single row map.
 */
package com.torneno.record.customfields;

import java.util.Map;

public interface CustomFieldEvaluator {
  public CustomFieldEvaluationResult evaluateForRow(Map<String, Object> row);
}
