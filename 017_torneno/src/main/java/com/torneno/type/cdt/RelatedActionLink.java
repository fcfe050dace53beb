/*
 * Pairs a label and a description with an InternalRelatedActionLink bean that identifies the
 * target. It also carries a map of attributes outside its data type. The inherited toTypedValue
 * converts the whole bean under the RelatedActionLink name held in QNAME.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** A link to a related action of a record, as record views show it. */
@XmlType(name = "RelatedActionLink")
public class RelatedActionLink extends GeneratedCdt {
  public static final QName QNAME = new QName(Type.NAMESPACE, "RelatedActionLink");

  private String label;
  private String description;
  /**
   * Held by reference: setSource stores the given bean and getSource returns that same bean, so
   * later changes to it show through this link.
   */
  private InternalRelatedActionLink source;

  public RelatedActionLink(TypeService typeService) {
    super(typeService);
  }

  @Override
  protected QName dataTypeName() {
    return QNAME;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public InternalRelatedActionLink getSource() {
    return source;
  }

  public void setSource(InternalRelatedActionLink source) {
    this.source = source;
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
