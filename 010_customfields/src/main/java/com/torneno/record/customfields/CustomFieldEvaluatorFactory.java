package com.torneno.record.customfields;

import com.torneno.record.sources.ReadOnlyRecordSource;

public interface CustomFieldEvaluatorFactory {
  /**
   * Creates an evaluator bound to one record source and one record type UUID.
   */
  public CustomFieldEvaluator buildEvaluator(String recordTypeUuid, ReadOnlyRecordSource source);
}
