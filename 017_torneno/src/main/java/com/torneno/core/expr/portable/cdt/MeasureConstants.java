/*
 * Holds only the qualified name of the measure type; this class registers no instance properties
 * for it.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of a measure: an aggregation function applied to a field. */
public final class MeasureConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "Measure");

  private MeasureConstants() {}
}
