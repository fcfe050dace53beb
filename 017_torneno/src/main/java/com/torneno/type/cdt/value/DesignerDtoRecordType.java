/*
 * Reads a record type value's uuid and its relationship list, wrapping each relationship in a
 * DesignerDtoRecordRelationshipCfg.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the DesignerDtoRecordType data type: a record type as designers see it. */
public class DesignerDtoRecordType extends CdtValue {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordType");

  public DesignerDtoRecordType() {
    super(QNAME);
  }

  public DesignerDtoRecordType(Value<?> value) {
    super(QNAME, value);
  }

  public DesignerDtoRecordType(DesignerDtoRecordType other) {
    super(other);
  }

  public String getUuid() {
    return getString("uuid");
  }

  public List<DesignerDtoRecordRelationshipCfg> getRecordRelationshipCfg() {
    // Every call builds new wrappers; a null item stays null, and an unset field gives an empty
    // list.
    return getList("recordRelationshipCfg", DesignerDtoRecordRelationshipCfg::new);
  }
}
