/*
 * Read-only view of a typed attribute attached to a record source field.
 */
package com.torneno.record.entities;

import com.torneno.record.sources.ReadOnlyRecordSourceField;

public interface ReadOnlyRecordFieldAttribute {
  Long getId();
  ReadOnlyRecordSourceField getSourceField();
  String getAttributeType();
}
