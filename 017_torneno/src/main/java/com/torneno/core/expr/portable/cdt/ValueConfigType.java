package com.torneno.core.expr.portable.cdt;

/** How the value of a related action's context parameter is configured. */
public enum ValueConfigType {
  RECORD_FIELD, EXPRESSION
}
