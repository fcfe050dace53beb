/*
 * Read-only view of a metadata entry on a record source field: a numeric type, an expression
 * string, an object uuid and a UI object reference.
 */
package com.torneno.record.fieldmetadata;

import com.torneno.type.ExpressionState;
import com.torneno.type.refs.Ref;

public interface ReadOnlyRecordSourceFieldMetaData extends ExpressionState {

  Long getId();

  String getUuid();

  Long getMetaDataType();

  String getMetaDataExpression();

  String getMetaDataObjectUuid();

  Ref<?, ?> getMetaDataUiObject();

}
