/*
 * A value object for a source id generator, compared by name only.
 */
package com.torneno.record.sources.schema;

import java.util.Objects;

/**
 * Something in a source system that generates record ids, such as a database sequence, by name.
 */
public final class SourceRecordIdGenerator {
  private final String name;

  public SourceRecordIdGenerator(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // Two generators with null names are equal.
    return this == o || (o instanceof SourceRecordIdGenerator && Objects.equals(name, ((SourceRecordIdGenerator) o).name));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    // Returns the bare name, which is null when the name is null.
    return name;
  }
}
