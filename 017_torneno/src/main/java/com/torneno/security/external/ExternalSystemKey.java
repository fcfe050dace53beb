/*
 * Immutable wrapper for a key in another system, compared by that key.
 */
package com.torneno.security.external;

import java.util.Objects;

/** The key of an object in an external system, such as a record id there. */
public final class ExternalSystemKey {
  private final String key;

  public ExternalSystemKey(String key) {
    // A null key is accepted. equals and hashCode handle it, and toString then returns null.
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExternalSystemKey && Objects.equals(key, ((ExternalSystemKey) o).key);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(key);
  }

  @Override
  public String toString() {
    return key;
  }
}
