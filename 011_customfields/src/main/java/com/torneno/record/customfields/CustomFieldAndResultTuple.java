/*
 * Immutable holder pairing one custom field with its evaluated result, kept both as a core Value
 * and as the Java object that CustomFieldEvaluatorImpl derives from it.
 */
package com.torneno.record.customfields;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public class CustomFieldAndResultTuple implements CustomFieldAndResult {
  private final ReadOnlyRecordSourceField customField;
  private final Value<?> resultValue;
  /**
   * Java form of resultValue; Date, Timestamp and Time values become Java date/time objects, and a
   * null value becomes null.
   */
  private final Object resultCore;

  public CustomFieldAndResultTuple(ReadOnlyRecordSourceField customField, Value<?> resultValue, Object resultCore) {
    this.customField = customField;
    this.resultValue = resultValue;
    this.resultCore = resultCore;
  }

  @Override
  public ReadOnlyRecordSourceField getCustomField() {
    return customField;
  }

  @Override
  public Value<?> getResultValue() {
    return resultValue;
  }

  public Object getResultCore() {
    return resultCore;
  }
}
