/*
 * Builds a record source field metadata value through setters only. Each setter writes one field
 * into CdtValue's map, which toValue later turns into a record of this type. Setting a field again
 * replaces its value but keeps its place in the order.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import javax.xml.namespace.QName;

/** Wraps a value of the DesignerDtoRecordSourceFieldMetaData data type: metadata of a record source field. */
public class DesignerDtoRecordSourceFieldMetaData extends CdtValue {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordSourceFieldMetaData");

  public DesignerDtoRecordSourceFieldMetaData() {
    super(QNAME);
  }

  public DesignerDtoRecordSourceFieldMetaData(Value<?> value) {
    super(QNAME, value);
  }

  public void setId(Long id) {
    setLong("id", id);
  }

  public void setUuid(String uuid) {
    setString("uuid", uuid);
  }

  public void setMetaDataType(Long metaDataType) {
    // The metadata type is stored through setLong like the id, so null clears it.
    setLong("metaDataType", metaDataType);
  }

  public void setMetaDataExpression(String metaDataExpression) {
    setString("metaDataExpression", metaDataExpression);
  }

  public void setMetaDataObjectUuid(String metaDataObjectUuid) {
    setString("metaDataObjectUuid", metaDataObjectUuid);
  }
}
