/*
 * Describes a record type's search. It holds an id, the Src strings for the search fields and for
 * the placeholder, the placeholder itself, the list of search field entries, and a flag for
 * whether the expressions can be evaluated.
 */
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypeService;
import java.util.List;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/** The search configuration of a record type as designers see it. */
@XmlType(name = "DesignerDtoRecordTypeSearchCfg")
public class DesignerDtoRecordTypeSearchCfg extends GeneratedCdt {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DesignerDtoRecordTypeSearchCfg");

  private Long id;
  /**
   * The two Src strings are kept apart from searchFields and placeholder, and nothing here derives
   * one from the other.
   */
  private String searchFieldsSrc;
  private String placeholderSrc;
  private String placeholder;
  /**
   * The list is stored and returned as given, not copied, so changes through either reference are
   * shared. It is null until set.
   */
  private List<DesignerDtoRecordTypeSearchFieldCfg> searchFields;
  /**
   * A primitive boolean, so it reads false until set.
   */
  private boolean exprsAreEvaluable;

  public DesignerDtoRecordTypeSearchCfg(TypeService typeService) {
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

  public String getSearchFieldsSrc() {
    return searchFieldsSrc;
  }

  public void setSearchFieldsSrc(String searchFieldsSrc) {
    this.searchFieldsSrc = searchFieldsSrc;
  }

  public String getPlaceholderSrc() {
    return placeholderSrc;
  }

  public void setPlaceholderSrc(String placeholderSrc) {
    this.placeholderSrc = placeholderSrc;
  }

  public String getPlaceholder() {
    return placeholder;
  }

  public void setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
  }

  public List<DesignerDtoRecordTypeSearchFieldCfg> getSearchFields() {
    return searchFields;
  }

  public void setSearchFields(List<DesignerDtoRecordTypeSearchFieldCfg> searchFields) {
    this.searchFields = searchFields;
  }

  public boolean isExprsAreEvaluable() {
    return exprsAreEvaluable;
  }

  public void setExprsAreEvaluable(boolean exprsAreEvaluable) {
    this.exprsAreEvaluable = exprsAreEvaluable;
  }
}
