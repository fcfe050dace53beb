/*
 * A serializable, XML-bound holder that pairs one page of list view items, with their record ids,
 * with the facets of the whole list. The no-argument constructor and the setters let JAXB fill it
 * field by field; the other constructor sets both at once. The page and the facet list are stored
 * as given, without checks or copies, so the caller and this holder share them.
 */
package com.torneno.type.system;

import com.torneno.common.query.Facet;
import com.torneno.config.xsd.TypeQNameUtil;
import com.torneno.suiteapi.common.paging.DataSubset;
import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * A page of list view items with their record ids, and the facets of the list.
 *
 * @param <I> the type of the record ids
 * @param <T> the type of the facet option values
 */
@XmlType(name = "ListView")
public class ListView<I, T> implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * A qualified name in the shared type namespace, with the same local name as the XmlType.
   */
  public static final QName QNAME = new QName(TypeQNameUtil.NAMESPACE, "ListView");

  private DataSubset<ListViewItem, I> dataSubset;
  private List<Facet<T>> facets;

  public ListView() {
  }

  public ListView(DataSubset<ListViewItem, I> dataSubset, List<Facet<T>> facets) {
    this.dataSubset = dataSubset;
    this.facets = facets;
  }

  public DataSubset<ListViewItem, I> getDataSubset() {
    return dataSubset;
  }

  public void setDataSubset(DataSubset<ListViewItem, I> dataSubset) {
    this.dataSubset = dataSubset;
  }

  public List<Facet<T>> getFacets() {
    return facets;
  }

  public void setFacets(List<Facet<T>> facets) {
    this.facets = facets;
  }
}
