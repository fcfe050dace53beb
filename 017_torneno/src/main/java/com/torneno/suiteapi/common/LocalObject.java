/*
 * An immutable, serializable reference that pairs an ObjectTypeMapping kind number with an id of
 * any class.
 */
package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.Objects;

/** A reference to one platform object: its kind ({@link ObjectTypeMapping}) and its id or uuid. */
public class LocalObject implements Serializable {
  private static final long serialVersionUID = 1L;
  private final int type;
  private final Object id;

  public LocalObject(int type, Object id) {
    this.type = type;
    this.id = id;
  }

  public int getType() {
    return type;
  }

  public Object getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LocalObject)) {
      return false;
    }
    LocalObject other = (LocalObject) o;
    // Ids compare by their own equals, so a Long 5 and an Integer 5 with the same type are
    // different objects.
    return type == other.type && Objects.equals(id, other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, id);
  }

  @Override
  public String toString() {
    // Prints as type:id. A TYPE_USER with id 12 prints as "4:12".
    return type + ":" + id;
  }
}
