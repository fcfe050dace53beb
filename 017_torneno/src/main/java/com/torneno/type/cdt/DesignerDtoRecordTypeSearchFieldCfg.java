/*
 * One search field of a record type's search configuration. It holds an id, a queryInfo string and
 * an order index, and names its data type by QNAME.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** A search field of a record type as designers see it. */
@XmlType(name = "DesignerDtoRecordTypeSearchFieldCfg")
public class DesignerDtoRecordTypeSearchFieldCfg extends GeneratedCdt {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordTypeSearchFieldCfg");

  private Long id;
  private String queryInfo;
  /**
   * The order index is a Long and can be null. Nothing here sorts entries by it or checks it.
   */
  private Long orderIdx;

  public DesignerDtoRecordTypeSearchFieldCfg(TypeService typeService) {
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

  public String getQueryInfo() {
    return queryInfo;
  }

  public void setQueryInfo(String queryInfo) {
    this.queryInfo = queryInfo;
  }

  public Long getOrderIdx() {
    return orderIdx;
  }

  public void setOrderIdx(Long orderIdx) {
    this.orderIdx = orderIdx;
  }
}
