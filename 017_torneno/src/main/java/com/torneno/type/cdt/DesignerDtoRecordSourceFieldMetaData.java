/*
 * Holds one metadata entry of a record source field. It carries an id and a uuid, a numeric
 * metadata type, an expression, the uuid of an object it refers to, and a flag saying whether the
 * expression can be evaluated. Values are set one by one, with no checks between them.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** The metadata of a record source field as designers see it. */
@XmlType(name = "DesignerDtoRecordSourceFieldMetaData")
public class DesignerDtoRecordSourceFieldMetaData extends GeneratedCdt {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordSourceFieldMetaData");

  private Long id;
  private String uuid;
  /**
   * The metadata type is a Long id, so it can be left null, unlike the flag.
   */
  private Long metaDataType;
  private String metaDataExpression;
  private String metaDataObjectUuid;
  /**
   * A primitive boolean, so it reads false when it is never set.
   */
  private boolean exprIsEvaluable;

  public DesignerDtoRecordSourceFieldMetaData(TypeService typeService) {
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

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public Long getMetaDataType() {
    return metaDataType;
  }

  public void setMetaDataType(Long metaDataType) {
    this.metaDataType = metaDataType;
  }

  public String getMetaDataExpression() {
    return metaDataExpression;
  }

  public void setMetaDataExpression(String metaDataExpression) {
    this.metaDataExpression = metaDataExpression;
  }

  public String getMetaDataObjectUuid() {
    return metaDataObjectUuid;
  }

  public void setMetaDataObjectUuid(String metaDataObjectUuid) {
    this.metaDataObjectUuid = metaDataObjectUuid;
  }

  /**
   * The getter follows the bean naming rule, which gives isExprIsEvaluable for the field
   * exprIsEvaluable.
   */
  public boolean isExprIsEvaluable() {
    return exprIsEvaluable;
  }

  public void setExprIsEvaluable(boolean exprIsEvaluable) {
    this.exprIsEvaluable = exprIsEvaluable;
  }
}
