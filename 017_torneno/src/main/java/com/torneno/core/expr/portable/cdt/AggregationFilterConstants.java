/*
 * Holds the qualified name that identifies the aggregation filter type in the type namespace;
 * unlike some sibling types, this class registers no instance properties.
 */
package com.torneno.core.expr.portable.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** The data type of an aggregation filter: the filters that an aggregated custom field applies to its base or related records. */
public final class AggregationFilterConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "AggregationFilter");

  private AggregationFilterConstants() {}
}
