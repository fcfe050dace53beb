/*
 * Registers the query filter type's three instance properties when the class is first initialized.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of a query filter: a field, an operator and a value (its fields in this order). */
public final class QueryFilterConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "QueryFilter");
  private static final String FIELD = "field";
  private static final String OPERATOR = "operator";
  private static final String VALUE = "value";

  static {
    // The field and operator are text. The value is a variant, so one filter type can compare
    // against a value of any type.
    Type.getType(QNAME).setInstanceProperties(new Type.PropertyDescriptor(Type.STRING, FIELD),
        new Type.PropertyDescriptor(Type.STRING, OPERATOR), new Type.PropertyDescriptor(Type.VARIANT, VALUE));
  }

  private QueryFilterConstants() {}
}
