/*
 * Holds the stored text of one record query, a hash string for it and a numeric id as a mutable
 * bean. The inherited toTypedValue converts the bean under the RecordQueryDetailsDto name held in
 * QNAME.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** The details (text and hash) of a monitored record query. */
@XmlType(name = "RecordQueryDetailsDto")
public class RecordQueryDetailsDto extends GeneratedCdt {
  public static final QName QNAME = new QName(Type.NAMESPACE, "RecordQueryDetailsDto");

  /**
   * Boxed, so it stays null until it is set.
   */
  private Long id;
  private String queryDetails;
  private String queryDetailsSha256;

  public RecordQueryDetailsDto(TypeService typeService) {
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

  public String getQueryDetails() {
    return queryDetails;
  }

  public void setQueryDetails(String queryDetails) {
    this.queryDetails = queryDetails;
  }

  public String getQueryDetailsSha256() {
    return queryDetailsSha256;
  }

  /**
   * Stores whatever string is passed; nothing here computes the hash from queryDetails or checks
   * that the two match.
   */
  public void setQueryDetailsSha256(String queryDetailsSha256) {
    this.queryDetailsSha256 = queryDetailsSha256;
  }
}
