/*
 * Holds the three strings that identify a related action link's target as plain bean properties,
 * along with a map of attributes that lie outside the data type. The inherited toTypedValue
 * converts the bean under the name in QNAME. RelatedActionLink holds one of these as its source.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** The target of a related action link: the record and the action, opaqued. */
@XmlType(name = "InternalRelatedActionLink")
public class InternalRelatedActionLink extends GeneratedCdt {
  /**
   * Built from Type.NAMESPACE and the same local name as the XmlType annotation, and returned by
   * dataTypeName, so the XML type and the data type share one name.
   */
  public static final QName QNAME = new QName(Type.NAMESPACE, "InternalRelatedActionLink");

  private String recordTypeStub;
  private String opaqueRecordId;
  private String opaqueRelatedActionId;

  public InternalRelatedActionLink(TypeService typeService) {
    super(typeService);
  }

  @Override
  protected QName dataTypeName() {
    return QNAME;
  }

  public String getRecordTypeStub() {
    return recordTypeStub;
  }

  /**
   * Setters store their argument as given, null included; nothing here checks the format of the
   * ids.
   */
  public void setRecordTypeStub(String recordTypeStub) {
    this.recordTypeStub = recordTypeStub;
  }

  public String getOpaqueRecordId() {
    return opaqueRecordId;
  }

  public void setOpaqueRecordId(String opaqueRecordId) {
    this.opaqueRecordId = opaqueRecordId;
  }

  public String getOpaqueRelatedActionId() {
    return opaqueRelatedActionId;
  }

  public void setOpaqueRelatedActionId(String opaqueRelatedActionId) {
    this.opaqueRelatedActionId = opaqueRelatedActionId;
  }
  /**
   * Final and created once, so the XML binding and callers fill this same insertion-ordered map
   * through the getter; there is no setter to replace it.
   */
  private final Map<QName, String> foreignAttributes = new LinkedHashMap<>();

  /** Attributes of the link outside its data type, such as its client id. */
  @XmlAnyAttribute
  public Map<QName, String> getForeignAttributes() {
    return foreignAttributes;
  }
}
