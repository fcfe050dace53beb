/*
 * A list view whose record ids and facet option values are typed values. It adds only EMPTY, which
 * is built once at class load with an empty page and no facets; every caller gets that same
 * object.
 */
package com.torneno.type.system;

import com.torneno.common.query.Facet;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;
import java.util.Collections;
import java.util.List;
import javax.xml.bind.annotation.XmlType;

/** A list view whose record ids and facet values are typed values. */
@XmlType(name = "TypedValueListView")
public class TypedValueListView extends ListView<TypedValue, TypedValue> {
  private static final long serialVersionUID = 1L;

  /** No items and no facets. */
  public static final TypedValueListView EMPTY = new TypedValueListView(
      new DataSubset<>(0, 0, Collections.emptyList(), 0, Collections.emptyList(), Collections.emptyList()),
      Collections.emptyList());

  public TypedValueListView() {
  }

  public TypedValueListView(DataSubset<ListViewItem, TypedValue> dataSubset, List<Facet<TypedValue>> facets) {
    super(dataSubset, facets);
  }
}
