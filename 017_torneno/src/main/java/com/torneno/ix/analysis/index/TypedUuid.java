/*
 * Immutable, serializable key that pairs a uuid with its object kind, so equal uuids of different
 * kinds stay distinct in maps and sets.
 */
package com.torneno.ix.analysis.index;

import java.io.Serializable;
import java.util.Objects;

/** A design object's uuid together with its kind. */
public final class TypedUuid implements Serializable {
  private static final long serialVersionUID = 1L;
  private final IaType type;
  private final String uuid;

  public TypedUuid(IaType type, String uuid) {
    this.type = type;
    this.uuid = uuid;
  }

  public IaType getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    // Kinds are enum constants compared by identity; either uuid may be null.
    return o instanceof TypedUuid && type == ((TypedUuid) o).type && Objects.equals(uuid, ((TypedUuid) o).uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, uuid);
  }

  @Override
  public String toString() {
    // Prints as kind:uuid, such as "RECORD_TYPE:abc".
    return type + ":" + uuid;
  }
}
