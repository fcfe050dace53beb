/*
 * Names its data type by QNAME. It declares no fields of its own and supplies only its qualified
 * name and the type service.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** The record-level security configuration of a record type as designers see it. */
@XmlType(name = "DesignerDtoRecordRowLevelSecurityCfg")
public class DesignerDtoRecordRowLevelSecurityCfg extends GeneratedCdt {
  /**
   * The registry namespace paired with the class's simple name, as in the XmlType annotation.
   */
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordRowLevelSecurityCfg");


  public DesignerDtoRecordRowLevelSecurityCfg(TypeService typeService) {
    super(typeService);
  }

  @Override
  protected QName dataTypeName() {
    return QNAME;
  }
}
