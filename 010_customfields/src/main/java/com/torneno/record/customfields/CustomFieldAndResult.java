/*
 * Pairs a custom field with its evaluated result, both as a typed Value and as a raw object.
 */
package com.torneno.record.customfields;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public interface CustomFieldAndResult {
  public ReadOnlyRecordSourceField getCustomField();

  public Value<?> getResultValue();

  public Object getResultCore();
}
