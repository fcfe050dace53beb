/*
 * Registers the paging type's properties when the class is first initialized: two integers
 * followed by a list of sort types.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of paging: the 1-based start index, the batch size and the sorts (fields in this order). */
public final class PagingInfoConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "PagingInfo");
  private static final String START_INDEX = "startIndex";
  private static final String BATCH_SIZE = "batchSize";
  private static final String SORT = "sort";

  static {
    Type.getType(QNAME).setInstanceProperties(new Type.PropertyDescriptor(Type.INTEGER, START_INDEX),
        new Type.PropertyDescriptor(Type.INTEGER, BATCH_SIZE),
        new Type.PropertyDescriptor(Type.getType(SortInfoConstants.QNAME).listOf(), SORT));
  }

  private PagingInfoConstants() {}
}
