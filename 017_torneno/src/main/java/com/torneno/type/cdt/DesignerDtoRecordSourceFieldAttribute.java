/*
 * A bean for one attribute of a record source field. It holds an id and an attribute type string,
 * plus the qualified name that identifies its data type.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** An attribute of a record source field as designers see it. */
@XmlType(name = "DesignerDtoRecordSourceFieldAttribute")
public class DesignerDtoRecordSourceFieldAttribute extends GeneratedCdt {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordSourceFieldAttribute");

  private Long id;
  /**
   * The attribute type is a plain string and is not checked against any list here.
   */
  private String attributeType;

  public DesignerDtoRecordSourceFieldAttribute(TypeService typeService) {
    super(typeService);
  }

  @Override
  protected QName dataTypeName() {
    return QNAME;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getAttributeType() {
    return attributeType;
  }

  public void setAttributeType(String attributeType) {
    this.attributeType = attributeType;
  }
}
