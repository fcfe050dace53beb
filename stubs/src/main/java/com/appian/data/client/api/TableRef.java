// Replacement for the data service client.
package com.appian.data.client.api;

import java.util.Objects;

/** Names a table by namespace and table name. */
public final class TableRef {
  private final String namespace;
  private final String name;

  private TableRef(String namespace, String name) {
    this.namespace = Objects.requireNonNull(namespace);
    this.name = Objects.requireNonNull(name);
  }

  public static TableRef of(String namespace, String name) {
    return new TableRef(namespace, name);
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TableRef && ((TableRef) o).namespace.equals(namespace) && ((TableRef) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespace, name);
  }

  @Override
  public String toString() {
    return namespace + "." + name;
  }
}
