/*
 * One context parameter of a related action. It holds an id and a name, an int parameter type, a
 * value stored as text with its own int value type, and a ValueConfigType from the core data
 * types.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.ValueConfigType;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** A context parameter of a related action as designers see it. */
@XmlType(name = "DesignerDtoRelatedActionContextParameterCfg")
public class DesignerDtoRelatedActionContextParameterCfg extends GeneratedCdt {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRelatedActionContextParameterCfg");

  private Long id;
  private String parameterName;
  /**
   * parameterType and valueType are primitive ints, so an unset one reads as 0 and cannot be told
   * apart from a 0 that was set.
   */
  private int parameterType;
  /**
   * The value is kept as a string whatever its value type, and nothing here converts it.
   */
  private String value;
  private int valueType;
  /**
   * Unlike the int fields, this is an object reference and stays null until set.
   */
  private ValueConfigType valueConfigType;

  public DesignerDtoRelatedActionContextParameterCfg(TypeService typeService) {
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

  public String getParameterName() {
    return parameterName;
  }

  public void setParameterName(String parameterName) {
    this.parameterName = parameterName;
  }

  public int getParameterType() {
    return parameterType;
  }

  public void setParameterType(int parameterType) {
    this.parameterType = parameterType;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int getValueType() {
    return valueType;
  }

  public void setValueType(int valueType) {
    this.valueType = valueType;
  }

  public ValueConfigType getValueConfigType() {
    return valueConfigType;
  }

  public void setValueConfigType(ValueConfigType valueConfigType) {
    this.valueConfigType = valueConfigType;
  }
}
