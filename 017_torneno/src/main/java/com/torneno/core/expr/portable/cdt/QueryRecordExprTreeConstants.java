/*
 * Holds only the qualified name of the query-time expression tree type; this class registers no
 * instance properties for it.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of a query-time custom field expression tree: a function with its parameters. */
public final class QueryRecordExprTreeConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "QueryRecordExprTree");

  private QueryRecordExprTreeConstants() {}
}
