package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of a query filter: a field, an operator and a value. */
public final class QueryFilterConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "QueryFilter");

  private QueryFilterConstants() {}
}
