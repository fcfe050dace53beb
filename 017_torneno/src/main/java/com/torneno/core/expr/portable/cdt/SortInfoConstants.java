/*
 * Registers the sort type's text field and boolean flag when the class is first initialized.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of a sort: the field to sort by and whether ascending (its fields in this order). */
public final class SortInfoConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "SortInfo");
  private static final String FIELD = "field";
  private static final String ASCENDING = "ascending";

  static {
    // This block also runs when PagingInfoConstants reads QNAME, so sorts are always described
    // before paging lists them.
    Type.getType(QNAME).setInstanceProperties(new Type.PropertyDescriptor(Type.STRING, FIELD),
        new Type.PropertyDescriptor(Type.BOOLEAN, ASCENDING));
  }

  private SortInfoConstants() {}
}
