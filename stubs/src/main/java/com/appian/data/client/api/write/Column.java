// Replacement for the data service client.
package com.appian.data.client.api.write;

import com.appian.data.client.api.Type;

/** A column of a table to create. */
public final class Column {
  private final String name;
  private final Type type;
  private final boolean nullable;
  private final int size;

  /** A size of 0 means the type's default size. */
  public Column(String name, Type type, boolean nullable, int size) {
    this.name = name;
    this.type = type;
    this.nullable = nullable;
    this.size = size;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public boolean isNullable() {
    return nullable;
  }

  public int getSize() {
    return size;
  }

  @Override
  public String toString() {
    return name + " " + type + (size > 0 ? "(" + size + ")" : "") + (nullable ? "" : " not null");
  }
}
