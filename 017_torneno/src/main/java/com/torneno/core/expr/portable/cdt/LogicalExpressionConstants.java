package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of a logical expression: an operator over filters, searches and nested logical expressions. */
public final class LogicalExpressionConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "LogicalExpression");

  private LogicalExpressionConstants() {}
}
