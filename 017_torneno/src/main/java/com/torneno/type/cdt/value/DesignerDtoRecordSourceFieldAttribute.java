/*
 * Builds a record source field attribute value through setters only, storing an id and an
 * attribute type in CdtValue's field map for toValue to turn into a record.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import javax.xml.namespace.QName;

/** Wraps a value of the DesignerDtoRecordSourceFieldAttribute data type: an attribute of a record source field. */
public class DesignerDtoRecordSourceFieldAttribute extends CdtValue {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordSourceFieldAttribute");

  public DesignerDtoRecordSourceFieldAttribute() {
    super(QNAME);
  }

  public DesignerDtoRecordSourceFieldAttribute(Value<?> value) {
    super(QNAME, value);
  }

  public void setId(Long id) {
    // setLong stores the id through the INTEGER type's cast, and a null id becomes the null value.
    setLong("id", id);
  }

  public void setAttributeType(String attributeType) {
    setString("attributeType", attributeType);
  }
}
