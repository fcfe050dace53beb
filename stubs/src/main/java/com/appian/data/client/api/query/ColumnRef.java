// Replacement for the data service client.
package com.appian.data.client.api.query;

import com.appian.data.client.MemoryStore;
import java.util.Objects;

/** A column of the queried table, by name. */
public final class ColumnRef implements Property {
  private final String name;

  private ColumnRef(String name) {
    this.name = Objects.requireNonNull(name);
  }

  public static ColumnRef of(String name) {
    return new ColumnRef(name);
  }

  public String getName() {
    return name;
  }

  @Override
  public Object eval(MemoryStore.Ctx ctx) {
    return MemoryStore.prop(name, ctx);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ColumnRef && ((ColumnRef) o).name.equals(name);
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
