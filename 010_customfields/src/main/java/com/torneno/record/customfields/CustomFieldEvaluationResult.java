/*
 * Holds the outcome of evaluating custom fields for one row. It carries a list of per-field
 * results plus any warnings keyed by field UUID.
 */
package com.torneno.record.customfields;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CustomFieldEvaluationResult {

  private final List<CustomFieldAndResult> customFieldAndResults;
  private final Map<String, CustomFieldEvaluationWarning> customFieldUuidToEvaluationWarning;

  /**
   * The no-argument form uses immutable empty collections, so callers can iterate without null
   * checks, but nothing can be added later.
   */
  public CustomFieldEvaluationResult() {
    this.customFieldAndResults = Collections.<CustomFieldAndResult>emptyList();
    this.customFieldUuidToEvaluationWarning = Collections.<String, CustomFieldEvaluationWarning>emptyMap();
  }

  /**
   * Keeps the given references rather than copying them, so changes made through the caller's
   * collections show through the getters.
   */
  public CustomFieldEvaluationResult(List<CustomFieldAndResult> customFieldAndResults,
      Map<String, CustomFieldEvaluationWarning> customFieldUuidToEvaluationWarning) {
    this.customFieldAndResults = customFieldAndResults;
    this.customFieldUuidToEvaluationWarning = customFieldUuidToEvaluationWarning;
  }

  public List<CustomFieldAndResult> getCustomFieldAndResults() {
    return customFieldAndResults;
  }
  
  public Map<String, CustomFieldEvaluationWarning> getCustomFieldUuidToEvaluationWarning() {
    return customFieldUuidToEvaluationWarning;
  }
}
