/*
 * Read access to a property's type and name.
 */
package com.torneno.core.expr.portable;

/** The read-only view of a named, typed property. */
public interface ReadOnlyPropertyDescriptor {
  Type<?> getType();

  String getName();
}
