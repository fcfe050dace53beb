/*
 * Immutable named role whose identity is its name alone.
 */
package com.torneno.security.acl;

import java.util.Objects;

/** A role that a user or group holds on one object, such as viewer or admin (see {@link Roles}). */
public final class Role {
  private final String name;

  public Role(String name) {
    this.name = Objects.requireNonNull(name);
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // Two roles are equal when their names match exactly, case included.
    return o instanceof Role && name.equals(((Role) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
