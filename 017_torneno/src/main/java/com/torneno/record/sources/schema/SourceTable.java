/*
 * A value object for a source table, holding a name and a display name that are compared together.
 */
package com.torneno.record.sources.schema;

import java.util.Objects;

/**
 * A table of a source system: its name, as used to address it, and its display name.
 */
public class SourceTable {
  private final String name;
  private final String displayName;

  public SourceTable(String name, String displayName) {
    this.name = name;
    this.displayName = displayName;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes means an instance of a subclass never equals a SourceTable.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SourceTable that = (SourceTable) o;
    // Both fields count, so tables with the same name but different display names are not equal.
    return Objects.equals(name, that.name) && Objects.equals(displayName, that.displayName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, displayName);
  }

  @Override
  public String toString() {
    // Only the name is printed, so two unequal tables can print the same text.
    return name;
  }
}
