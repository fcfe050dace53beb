/*
 * An immutable pair of a type and a name. Equality and hash both use the type and the name, so
 * descriptors can serve as map keys, and toString shows them as "name (type)".
 */
package com.torneno.core.expr.portable;

import java.io.Serializable;
import java.util.Objects;

/** A named, typed property (a field of a data type or a record type). */
public class PropertyDescriptor implements ReadOnlyPropertyDescriptor, Serializable {
  private static final long serialVersionUID = 1L;
  private final Type<?> type;
  private final String name;

  public PropertyDescriptor(Type<?> type, String name) {
    this.type = type;
    this.name = name;
  }

  @Override
  public Type<?> getType() {
    return type;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PropertyDescriptor)) {
      return false;
    }
    PropertyDescriptor that = (PropertyDescriptor) o;
    // Types compare by id, so two descriptors with the same name and type id are equal.
    return Objects.equals(type, that.type) && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields as equals, keeping the hash consistent with equality.
    return Objects.hash(type, name);
  }

  @Override
  public String toString() {
    return name + " (" + type + ")";
  }
}
