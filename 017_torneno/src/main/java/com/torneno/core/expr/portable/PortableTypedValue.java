/*
 * Pairs a value with the numeric id of its instance type.
 */
package com.torneno.core.expr.portable;

/** A value with the id of its instance type, in the storage form of the platform APIs. */
public interface PortableTypedValue {
  Long getInstanceType();

  Object getValue();
}
