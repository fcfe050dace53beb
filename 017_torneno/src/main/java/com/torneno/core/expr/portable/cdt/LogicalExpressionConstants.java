/*
 * Registers the logical expression type's two instance properties when the class is first
 * initialized, so they exist as soon as any code reads a field here.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The data type of a logical expression: an operator over filters, searches and nested logical
 * expressions (its fields in this order; the items' field name is one literal name with pipes).
 */
public final class LogicalExpressionConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "LogicalExpression");
  private static final String OPERATOR = "operator";
  public static final String LOGICAL_EXPRESSION_OR_FILTER_OR_SEARCH = "logicalExpression|filter|search";

  static {
    // The descriptors are given in field order, operator first. The items field is a list of
    // variants, so one list can mix filters, searches and nested expressions.
    Type.getType(QNAME).setInstanceProperties(new Type.PropertyDescriptor(Type.STRING, OPERATOR),
        new Type.PropertyDescriptor(Type.LIST_OF_VARIANT, LOGICAL_EXPRESSION_OR_FILTER_OR_SEARCH));
  }

  private LogicalExpressionConstants() {}
}
