/*
 * Holds only the qualified name of the search type; this class registers no instance properties
 * for it.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of a search: a search query over the searchable fields. */
public final class SearchConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "Search");

  private SearchConstants() {}
}
