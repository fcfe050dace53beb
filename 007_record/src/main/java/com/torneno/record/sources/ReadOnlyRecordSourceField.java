/*
 * Read-only view of one record source field: its names and types, flags for record ID, uniqueness
 * and custom or query-time custom fields, its custom expression and default, calculation and
 * template types, security filter, format, metadata, subtype and attributes.
 */
package com.torneno.record.sources;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.core.expr.portable.cdt.RecordFieldTemplateType;
import com.torneno.record.entities.ReadOnlyRecordFieldAttribute;
import com.torneno.record.fieldmetadata.ReadOnlyRecordSourceFieldMetaData;
import com.torneno.type.ExpressionState;

import java.util.List;

public interface ReadOnlyRecordSourceField extends ExpressionState {
  Long getId();

  String getUuid();

  String getType();

  String getSourceFieldName();

  String getFieldName();

  String getDisplayName();

  String getDescription();

  String getSourceFieldType();

  boolean getIsRecordId();

  boolean getIsUnique();

  boolean getIsCustomField();

  boolean getIsQueryTimeCustomField();

  String getCustomFieldExpr();

  String getCustomFieldDefaultValueStr();

  /**
   * The same default is also offered as raw text by getCustomFieldDefaultValueStr; this returns it
   * as a typed Value.
   */
  Value<?> getCustomFieldDefaultValue();

  RecordFieldCalculationType getFieldCalculationType();
  
  RecordFieldTemplateType getFieldTemplateType();

  /**
   * Comparison helpers for type and custom expression, so callers can compare two fields without
   * reading each property.
   */
  boolean hasSameType(ReadOnlyRecordSourceField field);

  int getSourceFieldTypeLength();

  boolean hasSameCustomFieldExpr(ReadOnlyRecordSourceField field);

  String getRecordFieldSecurityMembershipFilter();

  String getFieldFormat();

  List<ReadOnlyRecordSourceFieldMetaData> getMetaData();

  boolean getIsIndexable();

  RecordFieldSubtype getSubType();

  List<ReadOnlyRecordFieldAttribute> getFieldAttributes();

  /**
   * Takes a FieldAttribute enum constant, whereas getFieldAttributes returns the attribute
   * entities.
   */
  boolean hasAttribute(FieldAttribute fieldAttribute);
}
