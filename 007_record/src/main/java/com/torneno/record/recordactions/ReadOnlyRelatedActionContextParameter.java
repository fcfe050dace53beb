/*
 * Read-only parameter passed to a related action's context: a name and type, plus a string value
 * with its own value type and value config type.
 */
package com.torneno.record.recordactions;

import com.torneno.core.expr.portable.cdt.ValueConfigType;

public interface ReadOnlyRelatedActionContextParameter {
  Long getId();

  String getParameterName();

  int getParameterType();

  String getValue();

  int getValueType();

  ValueConfigType getValueConfigType();
}
