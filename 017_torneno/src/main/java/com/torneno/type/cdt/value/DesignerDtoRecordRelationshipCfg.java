/*
 * Reads a record relationship value's uuid, its source field uuid and its target record type and
 * field uuids through CdtValue's string getter. Each getter returns null when its field is unset.
 * DesignerDtoRecordType builds one of these for each item in its list.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import javax.xml.namespace.QName;

/** Wraps a value of the DesignerDtoRecordRelationshipCfg data type: a relationship of a record type as designers see it. */
public class DesignerDtoRecordRelationshipCfg extends CdtValue {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordRelationshipCfg");

  public DesignerDtoRecordRelationshipCfg() {
    super(QNAME);
  }

  public DesignerDtoRecordRelationshipCfg(Value<?> value) {
    super(QNAME, value);
  }

  public DesignerDtoRecordRelationshipCfg(DesignerDtoRecordRelationshipCfg other) {
    // The copy has its own field map, so changes made through either wrapper stay separate.
    super(other);
  }

  public String getUuid() {
    return getString("uuid");
  }

  public String getSourceRecordTypeFieldUuid() {
    return getString("sourceRecordTypeFieldUuid");
  }

  public String getTargetRecordTypeUuid() {
    return getString("targetRecordTypeUuid");
  }

  public String getTargetRecordTypeFieldUuid() {
    return getString("targetRecordTypeFieldUuid");
  }
}
