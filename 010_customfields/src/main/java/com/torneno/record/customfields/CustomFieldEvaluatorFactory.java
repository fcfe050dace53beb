package com.torneno.record.customfields;

import com.torneno.record.sources.ReadOnlyRecordSource;

public interface CustomFieldEvaluatorFactory {
  /**
   * Creates an evaluator bound to one record source and one temporary component UUID.
   */
  public CustomFieldEvaluator buildEvaluator(String tempComponentUuid, ReadOnlyRecordSource source);
}
