package com.torneno.record.query;

import com.torneno.core.expr.portable.Type;

/**
 * Describes record fields and their state in a query.
 */
public interface QueryFieldInfo {
  String getAttrUuid();

  Type getFieldType();

  boolean isVisible();

  /**
   * Visibility is mutable, so a field's state can change after this info is created.
   */
  void setVisible(boolean isVisible);
}
